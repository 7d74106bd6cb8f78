package com.talrania.miscfeature.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Resizes a picture to the size Unity asked for and writes it as a JPEG. The direction and aspect
 * settings arrive from Unity as the ordinals of the enums below.
 */
public class GDevImageTool {
	public enum ResizeDirection { EnlargeOrReduce, ReduceOnly, EnlargeOnly }
	public enum ResizeAspectType { Custom, KeepAspectRatio }

	public ResizeDirection _resizeDirection = ResizeDirection.EnlargeOrReduce;
	public ResizeAspectType _resizeAspectType = ResizeAspectType.Custom;
	private int _desiredWidth = 512;
	private int _desiredHeight = 512;

	public void setDesiredWidth(int width) { _desiredWidth = width; }
	public void setDesiredHeight(int height) { _desiredHeight = height; }
	/**
	 * The ordinal must lie within the enum, or indexing values() throws
	 * ArrayIndexOutOfBoundsException. Reordering the constants changes what Unity's numbers mean.
	 */
	public void setResizeDirection(int direction) { _resizeDirection = ResizeDirection.values()[direction]; }
	public void setResizeAspectType(int aspectType) { _resizeAspectType = ResizeAspectType.values()[aspectType]; }

	/**
	 * Custom takes exactly the desired size; KeepAspectRatio the largest size inside it with the
	 * picture's own ratio. ReduceOnly never enlarges and EnlargeOnly never reduces: where the new
	 * size would, the picture keeps its own size.
	 */
	public void resizeImageAtPath(String srcPath, String dstPath) throws FileNotFoundException {
		Bitmap src = BitmapFactory.decodeFile(srcPath);
		if (src == null) {
			throw new FileNotFoundException("could not decode an image at: " + srcPath);
		}
		int width = _desiredWidth;
		int height = _desiredHeight;
		if (_resizeAspectType == ResizeAspectType.KeepAspectRatio) {
			// Fits the picture inside the box: 40x20 into 100x100 scales by min(2.5, 5) = 2.5,
			// giving 100x50.
			float scale = Math.min((float) _desiredWidth / src.getWidth(), (float) _desiredHeight / src.getHeight());
			// At least 1, so a very thin picture cannot round to 0, which createScaledBitmap
			// rejects.
			width = Math.max(1, Math.round(src.getWidth() * scale));
			height = Math.max(1, Math.round(src.getHeight() * scale));
		}
		// Both can hold at once, as for 40x20 to 50x10. Then ReduceOnly and EnlargeOnly both keep
		// the original size.
		boolean enlarges = width > src.getWidth() || height > src.getHeight();
		boolean reduces = width < src.getWidth() || height < src.getHeight();
		if ((_resizeDirection == ResizeDirection.ReduceOnly && enlarges) || (_resizeDirection == ResizeDirection.EnlargeOnly && reduces)) {
			width = src.getWidth();
			height = src.getHeight();
		}
		Log.i("PPP", "resizing " + src.getWidth() + "x" + src.getHeight() + " to " + width + "x" + height);
		Bitmap resized = Bitmap.createScaledBitmap(src, width, height, true);
		// A destination that cannot be opened throws FileNotFoundException to the caller; only an
		// IOException on close is logged.
		FileOutputStream out = new FileOutputStream(dstPath);
		try {
			resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		catch (IOException ex) {
			Log.i("PPP", "could not write the resized image: " + ex.getMessage());
		}
	}
}

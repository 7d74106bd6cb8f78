/*
 * Launches the gallery picker, the camera or the video recorder, chosen by the "type" extra, then
 * turns the returned result into a file path (or null) for the PPPMiscPlugin singleton and closes
 * itself. onCreate starts the other app with a request code; onActivityResult routes on that code
 * to handleAlbum, handleCamera or handleVideo, and each of these reports its outcome through one
 * plugin callback. Camera shots are written to a fixed temp file on external storage and are then
 * normally copied into the MediaStore. getPath resolves the content URIs in that store to file
 * paths. Videos are copied to a destination path that onCreate must store in a static field before
 * the recorder returns.
 */
package com.talrania.miscfeature;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PPPProxyActivity extends Activity {
	
	/**
	 * Request codes that onActivityResult matches to decide which handler and which plugin
	 * callback a returned result belongs to.
	 */
	private final int REQUEST_CAMERA = 111;
	private final int REQUEST_ALBUM = 222;
	private final int REQUEST_VIDEO = 333;
	
	/**
	 * Accepted values of the "type" extra that onCreate compares against.
	 */
	public final static String PROXY_ALBUM = "album";
	public final static String PROXY_CAMERA = "camera";
	public final static String PROXY_VIDEO = "video";
	
	private static String _type;
	/**
	 * Static, so the value set by the first instance is kept when a recreated instance returns
	 * from onCreate before reading the "path" extra again.
	 */
	private static String _destinationFilePath;
	
	/**
	 * Gives the same fixed path on every call, so onCreate and handleCamera agree on it, and each
	 * capture overwrites the previous temp file.
	 */
	private String getCameraTempFilePath() { 
		String cameraFileName = "PPPTempCameraCapture.jpg";	
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cameraFileName;
	}
	
	//-----------------------
	//STORE TO MEDIA LIBRARY
	//-----------------------
    protected boolean storeToMediaLibraryBeforeResize() {
        // Protected so a subclass can return false, which makes handleCamera report the raw temp
        // path and skip the MediaStore copy.
        return true;		
    }	
	
	/**
	 * Picks the photo path in this order: the URI the camera returned, otherwise the temp path. It
	 * then tries to copy the file into the MediaStore and report the stored path, falling back to
	 * the raw path if that fails.
	 */
	private void handleCamera( int resultCode, Intent data ) {
		
		Log.i("PPP-Proxy", "camera completed. going to try to find the image after checking result");
        Uri imageUri = null;       
        if( resultCode == RESULT_OK ) {
        	
        	Log.i("PPP-Proxy", "handleCamera resultCode = RESULT_OK.");
        	
        	//some devices do not provide the output data. In that case the photo is expected
        	//at getCameraTempFilePath(), where the camera was directed to save it
        	if( data != null ) {
        		imageUri = data.getData();      
        	}
        	String imagePath = null;
        	if( imageUri != null ) {
            	imagePath = imageUri.getPath();
            	Log.i("PPP-Proxy", "Camera temp result file is:" + imagePath);
        	} else {
        		Log.i("PPP-Proxy", "Camera intent data is null,use pre-generated image storage path.");
        		imagePath = getCameraTempFilePath();
        	}
        	
	        Uri uri = null;
	        if( storeToMediaLibraryBeforeResize() ) {
	        	File imageFile = new File(imagePath);
		        try {		        				
					// insertImage copies the file into the media store and returns a content URL
					// string, or null if the insert failed. The temp file is deleted only when a
					// URL came back.
					String url = MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), null, null);
					//once the media store keeps its own copy, the temp file can be removed
			        if(url != null && !imageFile.delete()) {
			        	Log.i("PPP-Proxy", "Warning!Failed to delete camera temp file!");
			        }
			        uri = Uri.parse(url);
		    		if( uri != null ) {
		    			// getPath turns the content URI back into a file path by querying its DATA
		    			// column.
		    			Log.i("PPP-Proxy", "Camera temp file is stored to(getPath):" + getPath(uri));
		    			PPPMiscPlugin.instance().cameraPhotoTaken( getPath(uri) );
		    			return;
		    		} else {
		    			Log.i("PPP-Proxy", "uri is null. could not insert image into MediaStore");
		    		}
		        } catch (FileNotFoundException e) {
		        	Log.i("PPP-Proxy", "camera failed to write image to disk location: " + imageFile.getAbsolutePath());
		        } catch (Exception e) {
		        	Log.e("PPP-Proxy", "error saving image to media store: " + e.getMessage());
		        	Log.e("PPP-Proxy", "absolute path of file is: " + imageFile.getAbsolutePath());
		        }
	        
		        //last-ditch, in case the above failed
	        	try {
	        		Log.i("PPP-Proxy", "last ditch check for buggy devices. direct uri get returns: " + imageUri);
	        		// Reached only when the MediaStore step threw or produced no URI. It prefers
	        		// the media path of the camera's own URI, else the temp path.
	        		PPPMiscPlugin.instance().cameraPhotoTaken( imageUri != null ? getPath(imageUri) : imagePath );
	        	} catch( Exception e ) {
	        		Log.e("PPP-Proxy", "last ditch effor for naughty devices failed: " + e.getMessage() );		        	
	        		PPPMiscPlugin.instance().cameraPhotoTaken( null );
	        	}
	        } else {
		    	PPPMiscPlugin.instance().cameraPhotoTaken( imagePath );
	        }
        } else {
        	
        	Log.i("PPP-Proxy", "camera failed. resultCode: " + resultCode);
        	// Failure is reported before the existence check, which only logs and changes nothing.
        	PPPMiscPlugin.instance().cameraPhotoTaken( null );
        	
        	//check whether the camera left a file at the temp path anyway
        	String imagePath = getCameraTempFilePath();
        	File f = new File( imagePath );
        	Boolean success = f.exists();
        	Log.i("PPP-Proxy", "does the file somehow exist anyway?: " + success);
        }
	}
	
	/**
	 * Reports the MediaStore DATA path of the picked item if it resolves, else the raw URI path,
	 * else null; a cancelled pick also reports null.
	 */
	private void handleAlbum( int resultCode, Intent data ) {
		if( resultCode == Activity.RESULT_OK ) {
			Uri imageUri  = data.getData();
            Log.i("PPP-Proxy", "gettng Intends extra data. imageUri: " + imageUri);
            String fileManagerPath = imageUri.getPath();
            String selectedImagePath = getPath(imageUri);
            Log.i("PPP-Proxy", "selectedImagePath: " + selectedImagePath);
            Log.i("PPP-Proxy", "fileManagerPath: " + fileManagerPath);
            //prefer the media store path, falling back to the path of the uri itself
            if( selectedImagePath != null ) {
                PPPMiscPlugin.instance().photoAlbumItemChosen( selectedImagePath );
            } else {
                if( fileManagerPath != null ) {
                	PPPMiscPlugin.instance().photoAlbumItemChosen( fileManagerPath );
                } else {
                	PPPMiscPlugin.instance().photoAlbumItemChosen( null );
                }
            }
		} else {
			PPPMiscPlugin.instance().photoAlbumItemChosen( null );
		}
	}
	
	private void handleVideo( int resultCode, Intent data ) {
		if( resultCode == Activity.RESULT_OK ) {
			try {
				Uri videoUri = data.getData();

				// Copies in 1 KB chunks until read returns -1 at end of stream.
				FileInputStream videoIn = getContentResolver().openAssetFileDescriptor(videoUri, "r").createInputStream();
				File unityOutFile = new File( _destinationFilePath );
				FileOutputStream videoOut = new FileOutputStream(unityOutFile);
				byte[] buf = new byte[1024];
				int len;
				while((len = videoIn.read(buf)) > 0){
					videoOut.write(buf, 0, len);
				}
				videoIn.close();
				videoOut.close();
				Log.i("PPP", "wrote file to: " + _destinationFilePath );
				
				// The listener receives the destination copy, not the recorder's own URI.
				PPPMiscPlugin.instance().videoTaken(_destinationFilePath);
			} catch (IOException e) {
				Log.i("PPP-Proxy", "error saving video: " + e.getMessage() );
				PPPMiscPlugin.instance().videoTaken( null );
			}
		} else {
			PPPMiscPlugin.instance().videoTaken( null );
		}
	}
	
    /**
     * Returns null if the URI is null, the query gives no cursor, the DATA column is absent or
     * there are no rows. managedQuery ties the cursor's lifetime to this activity.
     */
    public String getPath(Uri uri) {
    	String path = null;    	
    	if( uri != null ) {
	        String[] projection = {MediaStore.Images.Media.DATA};
	        Cursor cursor = managedQuery(uri, projection, null, null, null);
	        if( cursor != null ) {
		        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		        if( column_index >= 0 && cursor.moveToFirst() ) path = cursor.getString(column_index);
	        }
    	}
    	return path;
    }
      
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        try {
	        if( requestCode == REQUEST_ALBUM ) {        	
	        	Log.i("PPP-Proxy", "processing ALBUM result");
	            handleAlbum( resultCode, data );	
	            
	        }else if( requestCode == REQUEST_CAMERA ) {				
	        	Log.i("PPP-Proxy", "processing CAMERA result");
	            handleCamera( resultCode, data );
	            
	        }else if(requestCode == REQUEST_VIDEO){
				Log.i("PPP-Proxy", "processing VIDEO result");
				handleVideo(resultCode, data);
			}
        } catch( Exception e ) {
        	Log.e("PPP-Proxy", "fatal error retrieving image: " + e.getMessage() );
        	
        	//notify the listener of the failure
        	if( requestCode == REQUEST_ALBUM ) {
            	PPPMiscPlugin.instance().photoAlbumItemChosen( null );        		
        	}else if( requestCode == REQUEST_CAMERA ) {
            	PPPMiscPlugin.instance().cameraPhotoTaken( null );        		
        	}else if( requestCode == REQUEST_VIDEO ) {
            	PPPMiscPlugin.instance().videoTaken( null );        		
        	}
        }
        // Runs on every path, so the proxy closes after handling any single result.
        finish();
    }	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();		
		Bundle extras = intent.getExtras();		
		// Read before the recreation check so _type is set in every instance; the extras must
		// contain "type".
		_type = extras.getString( "type" );
		
		Log.i("PPP-Proxy", "PPPProxyActivity received action: " + _type );
		//a recreated proxy is still waiting for the result of the app it started
		if( savedInstanceState != null ) return;
		
        if( _type.equals(PROXY_ALBUM) ) {
            //get from the gallery
    		Intent albumIntent = new Intent();
            albumIntent.setType("image/*");
            albumIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(albumIntent, "Select Picture"), REQUEST_ALBUM);            
        
        }else if( _type.equals(PROXY_CAMERA) ) {
            //launch the camera directly and have it save the image at the temp path
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
        	final String path = getCameraTempFilePath();
        	Log.i("PPP-Proxy","Camera temp file path is set to:"+path);
			// EXTRA_OUTPUT asks the camera to write to the temp file, which is where handleCamera
			// looks when the result intent carries no URI.
			cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File(path) ) );
			startActivityForResult(cameraIntent, REQUEST_CAMERA);
        
        }else if(_type.equals(PROXY_VIDEO)){
			// Must be stored before the recorder starts, because handleVideo writes the copy to
			// this path.
			_destinationFilePath = intent.getExtras().getString("path");
			Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			startActivityForResult(videoIntent, REQUEST_VIDEO);
		}
	}
}

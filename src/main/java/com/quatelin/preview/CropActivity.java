/*
 * Lets the user crop a picked image to a square and hands the result back to the screen that asked
 * for it. The "activity" extra selects one of six callers. Each caller's source URI is read from a
 * shared data.Data field, and the crop button saves the cropped image back into that same field
 * and loads it into the caller's static views with Picasso. Decoding runs on a worker thread that
 * shares the bitmap field and the bitmapShown flag with the rotate button. Going back clears all
 * five image URI fields.
 */
package com.quatelin.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;
import com.quatelin.R;
import com.quatelin.main.ContactInfoActivity;
import com.quatelin.registration.activation.HelloFragment;
import com.quatelin.settings.MyProfileActivity;
import com.quatelin.settings.PurchaseNumberActivity;

import java.io.File;

public class CropActivity extends Activity {
	/**
	 * Cleared in onDestroy only while it still points to this instance, so an older crop screen
	 * finishing does not unset a newer one.
	 */
	public static Activity instance;
	/**
	 * Holds the decoded, halved bitmap; each rotation replaces it, so rotations build on one
	 * another.
	 */
	private Bitmap bitmap = null;
	/**
	 * Set only on the UI thread after the bitmap reaches the crop view; until then the rotate
	 * button does nothing.
	 */
	private boolean bitmapShown = false;
	private TextView backButton;
	private ImageView rotateButton;
	
	private void bindViews() {
		backButton = (TextView) findViewById(R.id.tvBack);
		rotateButton = (ImageView) findViewById(R.id.ivRot);
	}
	
	@Override
	public void onBackPressed() {
		// All five fields are cleared, not only the one used by this request, so backing out
		// leaves no picked or cropped image for any caller.
		data.Data.newGroupImageUri = null;
		data.Data.imageUri = null;
		data.Data.pickedImageUri = null;
		data.Data.contactImageUri = null;
		data.Data.profileImageUri = null;
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.quatelin.R.layout.activity_crop);

		utils.Logger.logInfo("CropActivity", "onCreate()");
		
		// Assigned before the decoding thread starts.
		instance = this;
		bindViews();
		
		final CropImageView cropImageView = (CropImageView) findViewById(com.quatelin.R.id.cropImageView);
		// The 100:100 custom ratio keeps the crop frame square.
		cropImageView.setHandleSizeInDp(8);
		cropImageView.setCustomRatio(100, 100);

        // The bitmap is decoded off the UI thread and then posted to the crop view. The bitmap
        // field is shared with the rotate button, which does nothing until it is shown.
        new Thread(new Runnable() {

            @Override
            public void run() {
            	try {
            		Bundle extras = getIntent().getExtras();
            		
                	if (extras != null) {
                		// Each branch reads the URI field that matches its caller; ProfileImage
                		// and MyProfile both read profileImageUri. A value that matches no branch
                		// leaves bitmap null, and the null check below then finishes the activity.
                		if (extras.getString("activity").equals("CreateGroup")) {
                			if (data.Data.newGroupImageUri == null) {finish();}

    						bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(),
    								data.Data.newGroupImageUri);
    						bitmap = utils.Utils2.rotateImageByExif(CropActivity.this, bitmap, data.Data.newGroupImageUri);
                		} else if (extras.getString("activity").equals("GroupEdit")) {
                			if (data.Data.pickedImageUri == null) {finish();}

    						bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(),
    								data.Data.pickedImageUri);
    						bitmap = utils.Utils2.rotateImageByExif(CropActivity.this, bitmap, data.Data.pickedImageUri);
                		} else if (extras.getString("activity").equals("ContactInfo")) {
                			if (data.Data.contactImageUri == null) {finish();}

    						bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(),
    								data.Data.contactImageUri);
    						bitmap = utils.Utils2.rotateImageByExif(CropActivity.this, bitmap, data.Data.contactImageUri);
                		} else if (extras.getString("activity").equals("ProfileImage")) {
                			if (data.Data.profileImageUri == null) {finish();}

    						bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(),
    								data.Data.profileImageUri);
    						bitmap = utils.Utils2.rotateImageByExif(CropActivity.this, bitmap, data.Data.profileImageUri);
                		} else if (extras.getString("activity").equals("PurchaseNumberActivity")) {
                			if (data.Data.imageUri == null) {finish();}

    						bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(),
    								data.Data.imageUri);
    						 bitmap = utils.Utils2.rotateImageByExif(CropActivity.this, bitmap, data.Data.imageUri);
                		} else if (extras.getString("activity").equals("MyProfile")) {
                			if (data.Data.profileImageUri == null) {finish();}

    						bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(),
    								data.Data.profileImageUri);
    						bitmap = utils.Utils2.rotateImageByExif(CropActivity.this, bitmap, data.Data.profileImageUri);
                		}

						try {
							if (bitmap != null) {
								// Halves both sides before display: a 4000x3000 bitmap is passed a
								// height of 1500 and a width of 2000.
								bitmap = utils.Utils2.resizeBitmap(bitmap, bitmap.getHeight()/2, bitmap.getWidth()/2);
							}else {finish();}
						}catch (Exception e) {
							utils.Logger.logWarning("CropActivity", "Exception: " + e);
							finish();
						}
                	}

                	// Posted whether or not extras were present; with no extras, the view receives
                	// the still-null bitmap.
                	runOnUiThread(new Runnable() {

        				@Override
        				public void run() {
        					cropImageView.setImageBitmap(bitmap);
        					bitmapShown = true;
        				}
        			});
                
            	} catch (Exception e) {
            		e.printStackTrace();
            		finish();
            	}       
            }
        }).start();
        
		Button cropButton = (Button) findViewById(com.quatelin.R.id.crop_button);
		cropButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Bundle extras = getIntent().getExtras();
					
					if (extras != null) {
						// Each branch saves the cropped bitmap with saveImageToGallery, stores the
						// returned URI in the field its image came from, and loads it into the
						// caller's static image views.
						if (extras.getString("activity").equals("CreateGroup")) {
							data.Data.newGroupImageUri = utils.Utils2.saveImageToGallery(CropActivity.this, 
									cropImageView.getCroppedBitmap());
							com.squareup.picasso.Picasso.with(data.Data.currentActivity)
							.load(data.Data.newGroupImageUri).resize(300, 300).centerCrop()
							.transform(new utils.image.ThickCircleTransform())
							.into(com.quatelin.group.CreateGroupSecondLevelActivity.cameraButton);
						} else if (extras.getString("activity").equals("GroupEdit")) {
							data.Data.pickedImageUri = utils.Utils2.saveImageToGallery(CropActivity.this, 
											cropImageView.getCroppedBitmap());
							// The group's imagePath is the URI in string form. It is tried first
							// as a file path, and if no such file exists it is parsed as a URI; an
							// empty path loads nothing.
							data.Data.chat.imagePath = data.Data.pickedImageUri + "";

							File file = new File(data.Data.chat.imagePath);
							if (file.exists()) {
								com.squareup.picasso.Picasso.with(data.Data.currentActivity)
								.load(Uri.fromFile(file)).resize(400, 400).centerCrop()
								.transform(new utils.image.ShadowCircleTransform())
								.into(com.quatelin.group.GroupEditActivity.groupImage);
							} else if (!data.Data.chat.imagePath.equals("")){
								com.squareup.picasso.Picasso.with(data.Data.currentActivity)
								.load(Uri.parse(data.Data.chat.imagePath)).resize(400, 400).centerCrop()
								.transform(new utils.image.ShadowCircleTransform())
								.into(com.quatelin.group.GroupEditActivity.groupImage);
							}

						} else if (extras.getString("activity").equals("ContactInfo")) {
							data.Data.contactImageUri = utils.Utils2.saveImageToGallery(CropActivity.this, 
									cropImageView.getCroppedBitmap());
							// Marks the contact image as present again.
							data.Data.contactImageDeleted = false;
							ContactInfoActivity.camIcon.setVisibility(View.GONE);
							com.squareup.picasso.Picasso.with(data.Data.currentActivity)
							.load(data.Data.contactImageUri).resize(200, 200).centerCrop()
							.transform(new utils.image.CircleTransform())
							.into(ContactInfoActivity.profileImage);
							com.squareup.picasso.Picasso.with(data.Data.currentActivity)
							.load(data.Data.contactImageUri).resize(700, 300).centerCrop()
							.transform(new utils.image.StackBlurTransformation(65))
							.into(ContactInfoActivity.backgroundImage);
						}  else if (extras.getString("activity").equals("ProfileImage")) {
							data.Data.profileImageUri = utils.Utils2.saveImageToGallery(CropActivity.this, 
									cropImageView.getCroppedBitmap());
							
							data.Data.connectionManager.setProfileUri(data.Data.profileImageUri + "");

							// The loader is shown and the next button's text made transparent
							// while Picasso loads. Whichever of the two loads below finishes
							// first, by success or error, hides the loader and sets the button
							// colour: one colour when the name field has text, another when it is
							// empty.
							HelloFragment.loader.setVisibility(View.VISIBLE);
							HelloFragment.nextButton.setTextColor(Color.TRANSPARENT);
							com.squareup.picasso.Picasso.with(data.Data.currentActivity)
							.load(data.Data.profileImageUri).resize(200, 200).centerCrop()
							.transform(new utils.image.ThickCircleTransform())
							.into(HelloFragment.cameraIcon, new com.squareup.picasso.Callback() {

								@Override
								public void onSuccess() {
									HelloFragment.loader.setVisibility(View.GONE);
									if (HelloFragment.nameField.getText().toString().length() > 0) {
										HelloFragment.nextButton.setTextColor(Color.parseColor("#f53333"));
									}else {
										HelloFragment.nextButton.setTextColor(Color.parseColor("#ffffffff"));
									}
								}

								@Override
								public void onError() {
									HelloFragment.loader.setVisibility(View.GONE);
									if (HelloFragment.nameField.getText().toString().length() > 0) {
										HelloFragment.nextButton.setTextColor(Color.parseColor("#f53333"));
									}else {
										HelloFragment.nextButton.setTextColor(Color.parseColor("#ffffffff"));
									}
								}
							});
							com.squareup.picasso.Picasso.with(data.Data.currentActivity)
							.load(data.Data.profileImageUri).resize(175, 125).centerCrop()
							.transform(new utils.image.StackBlurTransformation(65))
							.into(HelloFragment.backgroundImage, new com.squareup.picasso.Callback() {
								
								@Override
								public void onError() {
									HelloFragment.loader.setVisibility(View.GONE);
									if (HelloFragment.nameField.getText().toString().length() > 0) {
										HelloFragment.nextButton.setTextColor(Color.parseColor("#f53333"));
									}else {
										HelloFragment.nextButton.setTextColor(Color.parseColor("#ffffffff"));
									}
								}
								
								@Override
								public void onSuccess() {
									HelloFragment.loader.setVisibility(View.GONE);
									if (HelloFragment.nameField.getText().toString().length() > 0) {
										HelloFragment.nextButton.setTextColor(Color.parseColor("#f53333"));
									}else {
										HelloFragment.nextButton.setTextColor(Color.parseColor("#ffffffff"));
									}
								}
							});
							// After the loads are started, the camera background, subtext and
							// default profile image are hidden, and the texts and divider all get
							// the same colour.
							HelloFragment.cameraBackground.setVisibility(View.INVISIBLE);
							HelloFragment.subtextView.setVisibility(View.INVISIBLE);
							HelloFragment.profileImage.setVisibility(View.INVISIBLE);
							HelloFragment.nameExpText.setTextColor(Color.parseColor("#ffffffff"));
							HelloFragment.nameField.setTextColor(Color.parseColor("#ffffffff"));
							HelloFragment.helloText.setTextColor(Color.parseColor("#ffffffff"));
							HelloFragment.divider.setBackgroundColor(Color.parseColor("#ffffffff"));
						}else if (extras.getString("activity").equals("MyProfile")) {
							data.Data.profileImageUri = utils.Utils2.saveImageToGallery(CropActivity.this, 
									cropImageView.getCroppedBitmap());
							MyProfileActivity.cameraIcon.setVisibility(View.GONE);
							
							// Uses the same fallback as GroupEdit: a local file if one exists at
							// the URI's string, otherwise the string parsed as a URI.
							File file = new File(data.Data.profileImageUri + "");
							if (file.exists()) {
								com.squareup.picasso.Picasso.with(data.Data.currentActivity)
								.load(Uri.fromFile(file))
								.resize(200, 200).centerCrop()
								.transform(new utils.image.CircleTransform())
								.into(MyProfileActivity.profileImage);
								com.squareup.picasso.Picasso.with(data.Data.currentActivity)
								.load(Uri.fromFile(file))
								.resize(700, 300).centerCrop()
								.transform(new utils.image.StackBlurTransformation(56))
								.into(MyProfileActivity.backgroundImage);
								MyProfileActivity.tempName.setText("");
							} else {
								com.squareup.picasso.Picasso.with(data.Data.currentActivity)
								.load(Uri.parse(data.Data.profileImageUri + ""))
								.resize(200, 200).centerCrop()
								.transform(new utils.image.CircleTransform())
								.into(MyProfileActivity.profileImage);
								com.squareup.picasso.Picasso.with(data.Data.currentActivity)
								.load(Uri.parse(data.Data.profileImageUri + ""))
								.resize(700, 300).centerCrop()
								.transform(new utils.image.StackBlurTransformation(65))
								.into(MyProfileActivity.backgroundImage);
								MyProfileActivity.tempName.setText("");
							}
						}  else if (extras.getString("activity").equals("PurchaseNumberActivity")) {
							data.Data.imageUri = utils.Utils2.saveImageToGallery(CropActivity.this, cropImageView.getCroppedBitmap());
						
							// Only these Picasso loads are wrapped, so a failure here still lets
							// the camera button hide and the step marker change.
							try {
								com.squareup.picasso.Picasso.with(data.Data.currentActivity)
								.load(data.Data.imageUri).resize(200, 200).centerCrop()
								.transform(new utils.image.CircleTransform())
								.into(PurchaseNumberActivity.profileImage);
								com.squareup.picasso.Picasso.with(data.Data.currentActivity)
								.load(data.Data.imageUri).resize(700, 300).centerCrop()
								.transform(new utils.image.StackBlurTransformation(65))
								.into(PurchaseNumberActivity.backgroundImage);
							} catch (Exception e) {
								e.printStackTrace();
							}
							PurchaseNumberActivity.cameraButton.setVisibility(View.GONE);
							PurchaseNumberActivity.step1Image.setImageResource(R.drawable.step_check);
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				
				// Runs after every branch and after any caught exception, so a crop tap always
				// closes the screen.
				finish();
			}
		});
		
		rotateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored until the decoded bitmap is on screen.
				if (bitmapShown && bitmap != null) {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					
					// A positive postRotate turns the image clockwise on Android's y-down canvas;
					// a 2000x1500 bitmap becomes 1500x2000, and four taps return it to the start.
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					cropImageView.setImageBitmap(rotatedBitmap);
					
					bitmap = rotatedBitmap;
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back text goes through onBackPressed, so it clears the shared URIs just as
				// the system back key does.
				onBackPressed();
			}
		});
	}
}

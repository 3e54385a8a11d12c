/*
 * Runs a camera-to-translation screen: a live preview lets the user capture a photo or pick a
 * gallery image, a JPEG of it goes to a text-recognition service, and words the user encloses with
 * a draggable crop area go to a translation service. Control flows from the buttons to
 * processImage on a background executor, then to OcrCallback, which rotates the bitmaps and adds
 * the crop overlay once layout is done, then through extractSelectedText, startTranslate,
 * TranslateCallback and finally saveHistory. Failures from background and network code are posted
 * as numeric codes to one Handler, which shows a toast and usually returns to the preview. The
 * busy flags, the two bitmaps, the OCR block list and the camera are fields shared by the UI
 * listeners and these asynchronous callbacks. The camera is opened in onResume or after the camera
 * permission is granted, and released in onPause and onDestroy.
 */
package com.lansalix.text.translate.Activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.lansalix.text.translate.LitePal.History;
import com.lansalix.text.translate.R;
import com.lansalix.text.translate.StringLookup;
import com.lansalix.text.translate.Widget.CameraPreview;
import com.lansalix.text.translate.Widget.CropOverlayView;
import com.lansalix.text.translate.config.AppState;
import com.lansalix.text.translate.analytics.Analytics;
import com.lansalix.text.translate.util.AdManager;
import com.lansalix.text.translate.util.ApiRequest;
import com.lansalix.text.translate.util.BackgroundExecutor;
import com.lansalix.text.translate.util.DisplayUtils;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity whose screen switches between three states held in separate layouts: live preview, a
 * scanning overlay while recognition runs, and the result image with a crop overlay on top.
 */
public class CameraTranslateActivity extends BaseActivity {
    private static final String logTag;
    private RelativeLayout scanContainer;
    /**
     * Null whenever the camera is released or could not be opened; the button handlers,
     * focusCamera and showPreview check it before use.
     */
    private Camera camera;
    /**
     * Created on the first translation and reused for later ones, so its callback is attached only
     * once.
     */
    private ApiRequest translateRequest;
    /**
     * Created on the first recognition and reused; startOcr sets fresh query parameters and body
     * on it each time.
     */
    private ApiRequest ocrRequest;
    /**
     * True from execute until TranslateCallback.onResponse clears it; while set, startTranslate
     * ignores new requests.
     */
    private boolean translating;
    /**
     * True from execute until OcrCallback.onResponse clears it; while set, startOcr ignores new
     * images.
     */
    private boolean recognizing;
    /**
     * The text picked by the crop area; the translation body reads it when the request is sent,
     * and saveHistory stores it.
     */
    private String sourceText;
    private boolean flashOn;
    /**
     * Set while a captured or picked image is being processed, so onResume and the camera
     * permission result do not reopen the camera over it; cleared by showPreview and by message 4.
     */
    private boolean imageLoading;
    private CropOverlayView cropView;
    /**
     * The recognized text tree of the current image, set by OcrCallback and read by
     * extractSelectedText when the user finishes a crop.
     */
    private List<CameraTranslateActivity.OcrResult.OcrBlock> ocrBlocks;
    /**
     * The decoded full-size image; it is shown in resultImageView and rotated along with
     * processedBitmap.
     */
    private Bitmap originalBitmap;
    /**
     * The resized copy that is compressed and sent for recognition; its size is used to scale word
     * boxes to view coordinates.
     */
    private Bitmap processedBitmap;
    /**
     * Set by TranslateCallback on success; the done button saves only when it is non-empty.
     */
    private String translatedText;
    private TextView doneView;
    private TextView languageFromView;
    private TextView languageToView;
    private ImageView chooseImageButton;
    private ImageView takePhotoButton;
    private ImageView flashButton;
    private ImageView transferButton;
    private ImageView resultImageView;
    private RelativeLayout cameraLayout;
    private RelativeLayout imageLayout;
    private RelativeLayout resultLayout;
    // 0: focus, 1: translation failed, 2: recognition failed, 3: nothing detected, 4: image could not be read
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 1 keeps the result screen and only stops the crop overlay's loading state and
            // hides done, so another crop can be tried; codes 2 to 4 return to the live preview.
            switch(msg.what) {
                case 0:
                    CameraTranslateActivity.this.focusCamera();
                    break;
                case 1:
                    Toast.makeText(CameraTranslateActivity.this, R.string.stt_error, Toast.LENGTH_SHORT).show();
                    CameraTranslateActivity.this.cropView.setLoading(false);
                    CameraTranslateActivity.this.doneView.setVisibility(View.GONE);
                    break;
                case 2:
                    Toast.makeText(CameraTranslateActivity.this, R.string.stt_error, Toast.LENGTH_SHORT).show();
                    CameraTranslateActivity.this.showPreview();
                    break;
                case 3:
                    Toast.makeText(CameraTranslateActivity.this, R.string.ocr_no_detected, Toast.LENGTH_SHORT).show();
                    CameraTranslateActivity.this.showPreview();
                    break;
                case 4:
                    CameraTranslateActivity.this.imageLoading = false;
                    Toast.makeText(CameraTranslateActivity.this, R.string.ocr_storage_permission_deny, Toast.LENGTH_SHORT).show();
                    CameraTranslateActivity.this.showPreview();
            }

        }
    };

    /**
     * Returns a new bitmap turned by angle degrees with filtering, so the width and height swap
     * for 90 or -90: a 1200×800 source becomes 800×1200. A null source is returned unchanged.
     */
    private Bitmap rotateBitmap(Bitmap source, int angle) {
        if (source != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        return source;
    }

    // Signs the sorted, joined key/value pairs with a MAC keyed by the given secret
    private String signParams(Map<String, Object> params, String key) throws InvalidKeyException, NoSuchAlgorithmException {
        // Every value must be non-null because toString is called on each; the key and value are
        // formatted through a looked-up pattern into one string per entry.
        List<String> paramList = new ArrayList<>();
        Iterator<Map.Entry<String, Object>> paramIterator = params.entrySet().iterator();

        while(paramIterator.hasNext()) {
            Map.Entry<String, Object> param = paramIterator.next();
            paramList.add(String.format(StringLookup.decode(""), param.getKey(), param.getValue().toString()));
        }

        // Sorting the formatted strings makes the signed text independent of the HashMap's
        // iteration order, so the same parameters always give the same signature.
        Collections.sort(paramList);
        String paramStr = "";

        // A looked-up separator goes between items but not before the first, so three items give
        // item0, separator, item1, separator, item2.
        for(int i = 0; i < paramList.size(); ++i) {
            paramStr = i == 0 ? paramStr + paramList.get(i) : paramStr + StringLookup.decode("") + paramList.get(i);
        }

        // The key is taken as bytes in the platform default charset, and the same looked-up
        // algorithm name is used for both the key spec and the Mac instance.
        SecretKeySpec signKey = new SecretKeySpec(key.getBytes(), StringLookup.decode(""));
        Mac mac = Mac.getInstance(StringLookup.decode(""));
        mac.init(signKey);
        byte[] digest = mac.doFinal(paramStr.getBytes());
        // URL-safe Base64 with NO_WRAP gives one line with no line breaks, using '-' and '_' in
        // place of '+' and '/'.
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Called from the background executor in processImage with the JPEG body. Each call sets two
     * query parameters, one fixed pair and the app key from AppState, before executing;
     * recognizing is set only after execute returns.
     */
    private void startOcr(RequestBody body) {
        if (!this.recognizing) {
            if (this.ocrRequest == null) {
                this.ocrRequest = new ApiRequest(this);
                this.ocrRequest.setCallback(new CameraTranslateActivity.OcrCallback(), StringLookup.decode(""));
            }

            Map<String, String> params = new HashMap<>();
            params.put(StringLookup.decode(""), StringLookup.decode(""));
            params.put(StringLookup.decode(""), AppState.getInstance().getAppKey());
            this.ocrRequest.setParams(params);
            this.ocrRequest.setBody(body);
            this.ocrRequest.execute();
            this.recognizing = true;
        }

    }

    /**
     * Records the current language indices plus the source and translated text as a History row,
     * then shows an interstitial and finishes, so pressing done ends this screen.
     */
    private void saveHistory(String result) {
        History history = new History();
        history.setSourceLang(AppState.getInstance().getSourceLangIndex());
        history.setTargetLang(AppState.getInstance().getTargetLangIndex());
        history.setFromText(this.sourceText);
        history.setToText(result);
        history.save();
        AdManager.showInterstitial(this);
        this.finish();
    }

    /**
     * The message is used as the dialog title; the positive button runs confirmListener, and the
     * negative button has an empty listener, so it only dismisses.
     */
    private void showAlert(String message, DialogInterface.OnClickListener confirmListener) {
        AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        dialog.setTitle(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(android.R.string.ok), confirmListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * fromBytes picks the camera's JPEG bytes; otherwise the image is decoded from path, and a
     * failed decode sends code 4. Decoding, resizing and compression run on BackgroundExecutor
     * rather than the UI thread, and the resulting body is handed straight to startOcr.
     */
    private void processImage(byte[] data, String path, boolean fromBytes) {
        this.imageLoading = true;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (fromBytes) {
                    CameraTranslateActivity.this.originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                } else {
                    CameraTranslateActivity.this.originalBitmap = BitmapFactory.decodeFile(path);
                    if (CameraTranslateActivity.this.originalBitmap == null) {
                        CameraTranslateActivity.this.messageHandler.sendEmptyMessage(4);
                        return;
                    }
                }
                // Both bitmap fields are written from the background thread here and read later by
                // OcrCallback and extractSelectedText.
                CameraTranslateActivity.this.processedBitmap = DisplayUtils.resizeBitmap(CameraTranslateActivity.this.originalBitmap);
                // The initial capacity is the raw pixel size, width × height × bytes per pixel,
                // for example 1000×800 at 4 bytes is 3,200,000; a JPEG of the same pixels is
                // normally smaller.
                ByteArrayOutputStream outs = new ByteArrayOutputStream(CameraTranslateActivity.this.processedBitmap.getByteCount());
                CameraTranslateActivity.this.processedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outs);
                byte[] buf = outs.toByteArray();
                // The media type of the upload is a looked-up string, and the body holds the
                // quality-100 JPEG bytes.
                RequestBody body = RequestBody.create(MediaType.parse(StringLookup.decode("")), buf);
                CameraTranslateActivity.this.startOcr(body);
            }
        });
    }

    /**
     * Returns to the live preview by hiding the scan overlay and the result image, showing the
     * three capture buttons and clearing imageLoading.
     */
    private void showPreview() {
        this.scanContainer.setVisibility(View.GONE);
        this.imageLayout.setVisibility(View.GONE);
        this.chooseImageButton.setVisibility(View.VISIBLE);
        this.takePhotoButton.setVisibility(View.VISIBLE);
        this.flashButton.setVisibility(View.VISIBLE);
        this.imageLoading = false;
        // A held camera only needs its preview restarted after takePicture stopped it; a released
        // one is reopened only when the activity is at least RESUMED, matching where onResume
        // opens it.
        if (this.camera != null) {
            this.camera.startPreview();
        } else if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            this.openCamera();
        }

    }

    /**
     * Binds the views and their listeners; onCreate calls it once after setContentView so the
     * lookups find the inflated layout.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.cameraLayout = findViewById(R.id.camera_layout);
        this.chooseImageButton = findViewById(R.id.choose_image);
        this.takePhotoButton = findViewById(R.id.take_photo);
        this.flashButton = findViewById(R.id.flash_light);
        this.imageLayout = findViewById(R.id.image_layout);
        this.resultLayout = findViewById(R.id.result_layout);
        this.chooseImageButton = findViewById(R.id.choose_image);
        this.resultImageView = findViewById(R.id.result_image);
        this.scanContainer = findViewById(R.id.scan_container);
        this.doneView = findViewById(R.id.done);
        this.transferButton = findViewById(R.id.transfer);
        this.languageFromView = findViewById(R.id.language_from);
        this.languageToView = findViewById(R.id.language_to);
        this.languageFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pickers open PickLangActivity under the same looked-up extra key, with 601
                // for the source language and 602 for the target; onResume refreshes the labels
                // when this screen returns.
                CameraTranslateActivity.this.startActivity((new Intent(CameraTranslateActivity.this, PickLangActivity.class)).putExtra(StringLookup.decode(""), 601));
            }
        });
        this.languageToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraTranslateActivity.this.startActivity((new Intent(CameraTranslateActivity.this, PickLangActivity.class)).putExtra(StringLookup.decode(""), 602));
            }
        });
        this.transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the two indices in AppState: source 3 and target 7 become source 7 and
                // target 3.
                int temp = AppState.getInstance().getSourceLangIndex();
                int targetLang = AppState.getInstance().getTargetLangIndex();
                AppState.getInstance().setSourceLangIndex(targetLang);
                AppState.getInstance().setTargetLangIndex(temp);
                // The labels are refreshed only when a language list is loaded, since get on an
                // empty list would throw.
                if (AppState.getInstance().getLanguages().size() > 0) {
                    CameraTranslateActivity.this.languageFromView.setText(AppState.getInstance().getLanguages().get(AppState.getInstance().getSourceLangIndex()).getName());
                    CameraTranslateActivity.this.languageToView.setText(AppState.getInstance().getLanguages().get(AppState.getInstance().getTargetLangIndex()).getName());
                }

            }
        });
        // Tapping the preview reruns autofocus.
        this.cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraTranslateActivity.this.focusCamera();
            }
        });
        this.chooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().logChooseImage();
                // On API 23 and later, a missing storage permission leads to the explanation
                // dialog and a request with code 190; otherwise the gallery opens with request
                // code 191, handled in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CameraTranslateActivity.this.checkSelfPermission(StringLookup.decode("")) != PackageManager.PERMISSION_GRANTED) {
                    CameraTranslateActivity.this.requestStoragePermission();
                } else {
                    Intent pickPhoto = new Intent(StringLookup.decode(""), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    CameraTranslateActivity.this.startActivityForResult(pickPhoto, 191);
                }

            }
        });
        // Capture hides the buttons and shows the scan overlay before takePicture; only the JPEG
        // callback is given, and null data is ignored. If takePicture throws, code 2 returns to
        // the preview.
        this.takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().logTakePhoto();
                if (CameraTranslateActivity.this.camera != null) {
                    CameraTranslateActivity.this.scanContainer.setVisibility(View.VISIBLE);
                    CameraTranslateActivity.this.chooseImageButton.setVisibility(View.GONE);
                    CameraTranslateActivity.this.takePhotoButton.setVisibility(View.GONE);
                    CameraTranslateActivity.this.flashButton.setVisibility(View.GONE);

                    try {
                        CameraTranslateActivity.this.camera.takePicture(null, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                if (data != null) {
                                    CameraTranslateActivity.this.processImage(data, null, true);
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        CameraTranslateActivity.this.messageHandler.sendEmptyMessage(2);
                    }
                }

            }
        });
        this.flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CameraTranslateActivity.this.camera != null) {
                    try {
                        // The flag is flipped before the parameters are applied, and it chooses
                        // between two looked-up flash modes; failures are only printed.
                        CameraTranslateActivity.this.flashOn = !CameraTranslateActivity.this.flashOn;
                        Camera.Parameters param = CameraTranslateActivity.this.camera.getParameters();
                        param.setFlashMode(StringLookup.decode(CameraTranslateActivity.this.flashOn ? "" : ""));
                        CameraTranslateActivity.this.camera.setParameters(param);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        this.doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a translation has arrived.
                if (!TextUtils.isEmpty(CameraTranslateActivity.this.translatedText)) {
                    CameraTranslateActivity.this.saveHistory(CameraTranslateActivity.this.translatedText);
                }

            }
        });
    }

    // Collects the recognized words whose boxes lie inside the crop area, scaled from bitmap to view coordinates
    private void extractSelectedText() {
        String result = "";
        // The crop bounds come from the overlay's left, top, width and height, in the coordinates
        // of its parent, resultLayout.
        int left = this.cropView.getLeft();
        int right = this.cropView.getLeft() + this.cropView.getWidth();
        int top = this.cropView.getTop();
        int bottom = this.cropView.getTop() + this.cropView.getHeight();
        // These ratios map bitmap pixels to view pixels: a 1000-pixel-wide bitmap in a
        // 500-pixel-wide view gives 2.0, so a box x of 400 lands at 200 in the view.
        float widthRatio = (float)this.processedBitmap.getWidth() / this.resultImageView.getWidth();
        float heightRatio = (float)this.processedBitmap.getHeight() / this.resultImageView.getHeight();
        Iterator<CameraTranslateActivity.OcrResult.OcrBlock> blockIterator = this.ocrBlocks.iterator();

        while(blockIterator.hasNext()) {
            CameraTranslateActivity.OcrResult.OcrBlock block = blockIterator.next();
            Iterator<CameraTranslateActivity.OcrResult.OcrBlock.OcrLine> lineIterator = block.lines.iterator();

            while(lineIterator.hasNext()) {
                CameraTranslateActivity.OcrResult.OcrBlock.OcrLine line = lineIterator.next();
                String line_str = "";
                Iterator<CameraTranslateActivity.OcrResult.OcrBlock.OcrLine.OcrWord> wordIterator = line.words.iterator();

                while(wordIterator.hasNext()) {
                    CameraTranslateActivity.OcrResult.OcrBlock.OcrLine.OcrWord word = wordIterator.next();
                    // The box string is split by a looked-up separator into four numbers used as
                    // left, top, width and height. A word is kept only when all four edges fall
                    // strictly inside the crop: fields 400, 100, 200, 50 at ratio 2 give 200 to
                    // 300 across and 50 to 75 down, which fits a crop of 150 to 350 by 40 to 100.
                    String[] box = word.box.split(StringLookup.decode(""));
                    if (Integer.parseInt(box[0]) / widthRatio > left && (Integer.parseInt(box[0]) + Integer.parseInt(box[2])) / widthRatio < right && Integer.parseInt(box[1]) / heightRatio > top && (Integer.parseInt(box[1]) + Integer.parseInt(box[3])) / heightRatio < bottom) {
                        // Each kept word is prefixed with a space, so every non-empty line starts
                        // with one.
                        line_str = line_str + " " + word.text;
                    }
                }

                // Lines with no selected words are skipped, and each kept line is ended with a
                // newline.
                if (!TextUtils.isEmpty(line_str)) {
                    result = result + line_str + "\n";
                }
            }
        }

        // The trailing newline is removed before the text is shown on the overlay, the overlay
        // enters its loading state, and translation starts; an empty selection only shows a toast.
        if (!TextUtils.isEmpty(result)) {
            int last_n = result.length() - 1;
            if (result.charAt(last_n) == '\n') {
                result = result.substring(0, last_n);
            }

            this.cropView.setSourceText(result);
            this.cropView.setLoading(true);
            this.sourceText = result;
            this.startTranslate();
        } else {
            Toast.makeText(this, this.getString(R.string.ocr_no_content_identified), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens the default camera and replaces any earlier preview view in cameraLayout with a new
     * CameraPreview. An exception or null result shows a toast and finishes the activity.
     */
    private void openCamera() {
        try {
            this.camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.ocr_open_camera_fail, Toast.LENGTH_SHORT).show();
            this.finish();
        }

        if (this.camera == null) {
            Toast.makeText(this, R.string.ocr_open_camera_fail, Toast.LENGTH_SHORT).show();
            this.finish();
        }

        try {
            CameraPreview mPreview = new CameraPreview(this, this.camera);
            this.cameraLayout.removeAllViews();
            this.cameraLayout.addView(mPreview);
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            List<Camera.Size> delSizeList = parameters.getSupportedPictureSizes();

            // Sort the picture sizes by ascending height
            for(int num = 0; num < delSizeList.size() - 1; ++num) {
                for(int j = 0; j < delSizeList.size() - 1 - num; ++j) {
                    if (delSizeList.get(j).height > delSizeList.get(j + 1).height) {
                        Camera.Size temp = delSizeList.get(j);
                        delSizeList.set(j, delSizeList.get(j + 1));
                        delSizeList.set(j + 1, temp);
                    }
                }
            }

            // Pick the smallest size whose height covers the screen width
            if (delSizeList != null && delSizeList.size() > 1) {
                for(int i = 0; i < delSizeList.size(); ++i) {
                    if (delSizeList.get(i).height >= this.getWindowManager().getDefaultDisplay().getWidth()) {
                        parameters.setPictureSize(delSizeList.get(i).width, delSizeList.get(i).height);
                        break;
                    }
                }
            }

            this.camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Autofocus is requested 500 ms later through code 0, after the preview view has been
        // added.
        this.messageHandler.sendEmptyMessageDelayed(0, 500L);
    }

    /**
     * Clears the preview callback, stops the preview and releases the device, then nulls the field
     * so later checks know the camera is gone and onResume reopens it.
     */
    private void releaseCamera() {
        if (this.camera != null) {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.lock();
            this.camera.release();
            this.camera = null;
        }

    }

    /**
     * Sets one looked-up focus mode and starts autofocus; on success it cancels autofocus and
     * switches to another looked-up mode, and either outcome is only logged. Exceptions are
     * printed and otherwise ignored.
     */
    private void focusCamera() {
        if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFocusMode(StringLookup.decode(""));

            try {
                this.camera.setParameters(parameters);
                this.camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        try {
                            if (success) {
                                Log.d(StringLookup.decode(""), StringLookup.decode(""));
                                camera.cancelAutoFocus();
                                Camera.Parameters focusParams = camera.getParameters();
                                focusParams.setFocusMode(StringLookup.decode(""));
                                camera.setParameters(focusParams);
                            } else {
                                Log.d(StringLookup.decode(""), StringLookup.decode(""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows the explanation dialog first and asks for one looked-up permission with code 190 only
     * if the user confirms. requestPermissions exists from API 23, and the only caller checks that
     * level first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        final List<String> permissions = new ArrayList<>();
        permissions.add(StringLookup.decode(""));
        this.showAlert(this.getString(R.string.ocr_notice_storage_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraTranslateActivity.this.requestPermissions(permissions.toArray(new String[permissions.size()]), 190);
            }
        });
    }

    /**
     * Requires non-empty sourceText and no translation in flight. The body is built later by
     * TranslateCallback.getBody, so sourceText is read when the request is actually sent.
     */
    private void startTranslate() {
        if (!TextUtils.isEmpty(this.sourceText)) {
            if (!this.translating) {
                Analytics.getInstance().logTranslateStart();
                if (this.translateRequest == null) {
                    this.translateRequest = new ApiRequest(this);
                    this.translateRequest.setCallback(new CameraTranslateActivity.TranslateCallback(), StringLookup.decode(""));
                }

                this.translateRequest.execute();
                this.translating = true;
            }

        }
    }

    /**
     * Builds the translation JSON from the secret id, source text, access token, a random int and
     * the current Unix time in seconds (12,345 ms becomes 12). The signature covers those five
     * pairs and is added afterwards, so it does not sign itself; if signing throws, nothing has
     * been copied yet and an empty JSON object is returned.
     */
    public String buildTranslateBody() {
        Map<String, Object> params = new HashMap<>();
        params.put(StringLookup.decode(""), AppState.getInstance().getSecretId());
        params.put(StringLookup.decode(""), this.sourceText);
        params.put(StringLookup.decode(""), AppState.getInstance().getAccessToken());
        params.put(StringLookup.decode(""), new Random().nextInt());
        params.put(StringLookup.decode(""), System.currentTimeMillis() / 1000L);
        JSONObject jsonBody = new JSONObject();

        try {
            String signature = this.signParams(params, AppState.getInstance().getSecretKey());
            params.put(StringLookup.decode(""), signature);

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                jsonBody.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonBody.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 191 && resultCode == RESULT_OK && intent != null) {
            this.scanContainer.setVisibility(View.VISIBLE);
            this.chooseImageButton.setVisibility(View.GONE);
            this.takePhotoButton.setVisibility(View.GONE);
            this.flashButton.setVisibility(View.GONE);
            Uri selectedImage = intent.getData();
            this.imageLayout.setVisibility(View.VISIBLE);
            this.resultImageView.setImageURI(selectedImage);
            String[] filePathColumn = new String[]{StringLookup.decode("")};
            Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // The path stays null when the cursor has no rows or lacks the column.
                String picturePath = cursor.getCount() > 0 && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                this.processImage(null, picturePath, false);
            } else {
                // A null cursor sends code 4, which returns to the preview.
                this.messageHandler.sendEmptyMessage(4);
            }
        }

    }

    @Override
    public void onBackPressed() {
        AdManager.showInterstitial(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_camera_translate);
        this.initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages so a delayed focus or an error toast does not run after
        // destruction, then releases the camera and recycles the full-size bitmap.
        this.messageHandler.removeCallbacksAndMessages(null);
        this.releaseCamera();
        if (this.originalBitmap != null) {
            this.originalBitmap.recycle();
            this.originalBitmap = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AdManager.showInterstitial(this);
            this.finish();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 189:
                Map<String, Integer> perms = new HashMap<>();
                perms.put(StringLookup.decode(""), PackageManager.PERMISSION_GRANTED);

                for(int i = 0; i < permissions.length; ++i) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // A denied camera permission ends the screen; a granted one opens the camera
                // unless an image is being processed.
                if (perms.get(StringLookup.decode("")) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.ocr_camera_permission_deny, Toast.LENGTH_SHORT).show();
                    this.finish();
                } else if (!this.imageLoading) {
                    this.openCamera();
                }
                break;
            case 190:
                Map<String, Integer> storagePerms = new HashMap<>();
                storagePerms.put(StringLookup.decode(""), PackageManager.PERMISSION_GRANTED);

                for(int i = 0; i < permissions.length; ++i) {
                    storagePerms.put(permissions[i], grantResults[i]);
                }

                // A granted storage permission opens the gallery with request 191; a denial only
                // shows a toast.
                if (storagePerms.get(StringLookup.decode("")) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.ocr_storage_permission_deny, Toast.LENGTH_SHORT).show();
                } else {
                    Intent pickPhoto = new Intent(StringLookup.decode(""), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    this.startActivityForResult(pickPhoto, 191);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppState.getInstance().getLanguages().size() > 0) {
            this.languageFromView.setText(AppState.getInstance().getLanguages().get(AppState.getInstance().getSourceLangIndex()).getName());
            this.languageToView.setText(AppState.getInstance().getLanguages().get(AppState.getInstance().getTargetLangIndex()).getName());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(StringLookup.decode("")) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{StringLookup.decode("")}, 189);
        } else if (!this.imageLoading && this.camera == null) {
            this.openCamera();
        }

    }

    static {
        logTag = StringLookup.decode("");
    }

    /**
     * Describes the translation request to ApiRequest: an unsigned POST to the URL from AppState,
     * with the body rebuilt by buildTranslateBody on every request.
     */
    private class TranslateCallback implements ApiRequest.ApiCallback {
        @Override
        public boolean isSigned() {
            return false;
        }

        @Override
        public String getUrl() {
            String url = AppState.getInstance().getTranslateUrl();
            Log.d(StringLookup.decode(""), StringLookup.decode("") + url);
            return url;
        }

        @Override
        public ApiRequest.ApiCallback.CallbackType getType() {
            return ApiRequest.ApiCallback.CallbackType.POST;
        }

        @Override
        public String getBody() {
            return CameraTranslateActivity.this.buildTranslateBody();
        }

        @Override
        public void onResponse(Response response, String responseBody, boolean succeed, String errMsg) {
            // Cleared first, so the flag is reset on every path, including parse errors.
            CameraTranslateActivity.this.translating = false;
            if (succeed) {
                try {
                    Log.d(StringLookup.decode(""), StringLookup.decode("") + responseBody);
                    JSONObject json = new JSONObject(responseBody);
                    // When a looked-up result key is present, its text is stored and shown on the
                    // overlay on the UI thread; otherwise code 1 is sent.
                    if (json.has(StringLookup.decode(""))) {
                        Analytics.getInstance().logEvent(StringLookup.decode(""), "");
                        CameraTranslateActivity.this.translatedText = json.getString(StringLookup.decode(""));
                        CameraTranslateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CameraTranslateActivity.this.cropView.setLoading(false);
                                CameraTranslateActivity.this.cropView.setTargetText(CameraTranslateActivity.this.translatedText);
                                CameraTranslateActivity.this.doneView.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        CameraTranslateActivity.this.messageHandler.sendEmptyMessage(1);
                    }

                    // When one looked-up field is a non-zero int and another field is present,
                    // that field's string is logged as an event.
                    if (json.has(StringLookup.decode("")) && json.getInt(StringLookup.decode("")) != 0 && json.has(StringLookup.decode(""))) {
                        Analytics.getInstance().logEvent(StringLookup.decode(""), json.getString(StringLookup.decode("")));
                    }
                    // Returns so the trailing code 1 is sent only for exceptions and failed
                    // responses.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Analytics.getInstance().logEvent(StringLookup.decode(""), e.toString());
                }
            } else {
                Analytics.getInstance().logEvent(StringLookup.decode(""), StringLookup.decode(""));
            }

            CameraTranslateActivity.this.messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Describes the recognition request to ApiRequest: an unsigned POST to the OCR URL from
     * AppState whose getBody yields an empty JSON object, while startOcr attaches the image body
     * itself.
     */
    private class OcrCallback implements ApiRequest.ApiCallback {
        @Override
        public boolean isSigned() {
            return false;
        }

        @Override
        public String getUrl() {
            String url = AppState.getInstance().getOcrUrl();
            Log.d(StringLookup.decode(""), StringLookup.decode("") + url);
            return url;
        }

        @Override
        public ApiRequest.ApiCallback.CallbackType getType() {
            return ApiRequest.ApiCallback.CallbackType.POST;
        }

        @Override
        public String getBody() {
            return (new JSONObject()).toString();
        }

        @Override
        public void onResponse(Response response, String responseBody, boolean succeed, String errMsg) {
            // Cleared first so the next image can be sent whatever this response holds.
            CameraTranslateActivity.this.recognizing = false;
            if (succeed) {
                try {
                    Log.d(StringLookup.decode(""), StringLookup.decode("") + responseBody);
                    CameraTranslateActivity.OcrResult ocrResult = CameraTranslateActivity.this.new OcrResult(responseBody);
                    // A missing blocks list sends code 2 and an empty one sends code 3, and both
                    // return to the preview.
                    if (ocrResult.blocks != null) {
                        if (ocrResult.blocks.size() == 0) {
                            CameraTranslateActivity.this.messageHandler.sendEmptyMessage(3);
                            Analytics.getInstance().logOcrEvent(StringLookup.decode(""));
                            return;
                        }

                        Analytics.getInstance().logOcrEvent(StringLookup.decode(""));
                        Log.d(StringLookup.decode(""), StringLookup.decode("") + ocrResult.rotation);
                        // Turn both bitmaps upright according to the reported orientation
                        if (StringLookup.decode("").equals(ocrResult.rotation)) {
                            CameraTranslateActivity.this.originalBitmap = CameraTranslateActivity.this.rotateBitmap(CameraTranslateActivity.this.originalBitmap, 90);
                            CameraTranslateActivity.this.processedBitmap = CameraTranslateActivity.this.rotateBitmap(CameraTranslateActivity.this.processedBitmap, 90);
                        } else if (StringLookup.decode("").equals(ocrResult.rotation)) {
                            CameraTranslateActivity.this.originalBitmap = CameraTranslateActivity.this.rotateBitmap(CameraTranslateActivity.this.originalBitmap, -90);
                            CameraTranslateActivity.this.processedBitmap = CameraTranslateActivity.this.rotateBitmap(CameraTranslateActivity.this.processedBitmap, -90);
                        } else if (StringLookup.decode("").equals(ocrResult.rotation)) {
                            CameraTranslateActivity.this.originalBitmap = CameraTranslateActivity.this.rotateBitmap(CameraTranslateActivity.this.originalBitmap, 180);
                            CameraTranslateActivity.this.processedBitmap = CameraTranslateActivity.this.rotateBitmap(CameraTranslateActivity.this.processedBitmap, 180);
                        } else if (!StringLookup.decode("").equals(ocrResult.rotation)) {
                            CameraTranslateActivity.this.originalBitmap = CameraTranslateActivity.this.rotateBitmap(CameraTranslateActivity.this.originalBitmap, 90);
                            CameraTranslateActivity.this.processedBitmap = CameraTranslateActivity.this.rotateBitmap(CameraTranslateActivity.this.processedBitmap, 90);
                        }

                        // View changes are posted to the UI thread because this callback may run
                        // elsewhere.
                        CameraTranslateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CameraTranslateActivity.this.imageLayout.setVisibility(View.VISIBLE);
                                CameraTranslateActivity.this.resultImageView.setImageBitmap(CameraTranslateActivity.this.originalBitmap);
                                CameraTranslateActivity.this.scanContainer.setVisibility(View.GONE);
                            }
                        });
                        // The overlay needs resultImageView's measured size, so it is created in a
                        // one-shot layout listener that removes itself on its first call. The crop
                        // listener then runs extractSelectedText each time the user finishes a
                        // drag.
                        final ViewTreeObserver observer = CameraTranslateActivity.this.resultImageView.getViewTreeObserver();
                        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if(observer.isAlive()) {
                                    observer.removeGlobalOnLayoutListener(this);
                                    CameraTranslateActivity.this.cropView = new CropOverlayView(CameraTranslateActivity.this, CameraTranslateActivity.this.resultImageView.getWidth(), CameraTranslateActivity.this.resultImageView.getHeight());
                                    CameraTranslateActivity.this.resultLayout.addView(CameraTranslateActivity.this.cropView);
                                    Toast.makeText(CameraTranslateActivity.this,CameraTranslateActivity.this.getString(R.string.ocr_drag_tip), Toast.LENGTH_LONG).show();
                                    CameraTranslateActivity.this.cropView.setOnTouchCropListener(new CropOverlayView.CropListener() {
                                        @Override
                                        public void onCrop() {
                                            CameraTranslateActivity.this.extractSelectedText();
                                        }
                                    });
                                }
                            }
                        });
                        // Assigned right after the listener is registered; it is read only when
                        // the user completes a crop.
                        CameraTranslateActivity.this.ocrBlocks = ocrResult.blocks;
                    } else {
                        CameraTranslateActivity.this.messageHandler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CameraTranslateActivity.this.messageHandler.sendEmptyMessage(2);
                    Analytics.getInstance().logOcrEvent(e.toString());
                }
            } else {
                CameraTranslateActivity.this.messageHandler.sendEmptyMessage(2);
                Analytics.getInstance().logOcrEvent(StringLookup.decode("") + errMsg);
            }

        }
    }

    /**
     * Parses the recognition JSON into blocks, lines and words; each field is set only when its
     * looked-up key is present, so missing parts stay null or 0. A JSONException is printed and
     * leaves whatever was parsed before it, so blocks may be partly filled.
     */
    public class OcrResult {
        public String message;
        public double score;
        public String rotation;
        public List<CameraTranslateActivity.OcrResult.OcrBlock> blocks;

        public OcrResult(String result) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has(StringLookup.decode(""))) {
                    this.message = json.getString(StringLookup.decode(""));
                }

                if (json.has(StringLookup.decode(""))) {
                    this.score = json.getDouble(StringLookup.decode(""));
                }

                if (json.has(StringLookup.decode(""))) {
                    this.rotation = json.getString(StringLookup.decode(""));
                }

                if (json.has(StringLookup.decode(""))) {
                    JSONArray blocks = json.getJSONArray(StringLookup.decode(""));
                    this.blocks = new ArrayList<>();

                    // Each level is created as an inner instance of its parent, and a block or
                    // line is added even when it has no lines or words, leaving its list null.
                    for(int i = 0; i < blocks.length(); ++i) {
                        JSONObject block = blocks.getJSONObject(i);
                        CameraTranslateActivity.OcrResult.OcrBlock ocrblock = this.new OcrBlock();
                        if (block.has(StringLookup.decode(""))) {
                            ocrblock.text = block.getString(StringLookup.decode(""));
                        }

                        if (block.has(StringLookup.decode(""))) {
                            JSONArray lines = block.getJSONArray(StringLookup.decode(""));
                            ocrblock.lines = new ArrayList<>();

                            for(int j = 0; j < lines.length(); ++j) {
                                JSONObject line = lines.getJSONObject(j);
                                CameraTranslateActivity.OcrResult.OcrBlock.OcrLine ocrLine = ocrblock.new OcrLine();
                                if (line.has(StringLookup.decode(""))) {
                                    ocrLine.text = line.getString(StringLookup.decode(""));
                                }

                                if (line.has(StringLookup.decode(""))) {
                                    JSONArray words = line.getJSONArray(StringLookup.decode(""));
                                    ocrLine.words = new ArrayList<>();

                                    for(int k = 0; k < words.length(); ++k) {
                                        JSONObject word = words.getJSONObject(k);
                                        CameraTranslateActivity.OcrResult.OcrBlock.OcrLine.OcrWord ocrWord = ocrLine.new OcrWord();
                                        if (word.has(StringLookup.decode(""))) {
                                            ocrWord.box = word.getString(StringLookup.decode(""));
                                        }

                                        if (word.has(StringLookup.decode(""))) {
                                            ocrWord.text = word.getString(StringLookup.decode(""));
                                        }

                                        ocrLine.words.add(ocrWord);
                                    }
                                }

                                ocrblock.lines.add(ocrLine);
                            }
                        }

                        this.blocks.add(ocrblock);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * One recognized region with its text and its lines, in service order.
         */
        public class OcrBlock {
            public String text;
            public List<CameraTranslateActivity.OcrResult.OcrBlock.OcrLine> lines;

            /**
             * One line of a block, with its text and its words.
             */
            public class OcrLine {
                public String text;
                public List<CameraTranslateActivity.OcrResult.OcrBlock.OcrLine.OcrWord> words;

                /**
                 * box holds four numbers joined by a separator, read by extractSelectedText as
                 * left, top, width and height in pixels of the image that was sent.
                 */
                public class OcrWord {
                    public String box;
                    public String text;
                }
            }
        }
    }
}

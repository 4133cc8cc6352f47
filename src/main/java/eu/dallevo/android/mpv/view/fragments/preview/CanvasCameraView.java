/*
 * Shows a photo from a file path on a SurfaceView and lets the user position it with one finger or
 * report a zoom with two. setPhoto decodes the file on a background thread, publishing a
 * downsampled bitmap first and the full one last. The picture is fitted into a letterboxed area
 * and placed at the start point held by the Annotation model. commitPosition copies that point
 * into the model's offsets, saves the camera and can render and save a view-sized preview. Most
 * methods dereference camModel, so setModel_Cam must run before touches or load callbacks arrive.
 */
package eu.dallevo.android.mpv.view.fragments.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import eu.dallevo.android.mpv.R;
import unnamed.Annotation;
import unnamed.AppUtils;
import unnamed.ProjectHelper;

/**
 * Implements its own surface and touch callbacks; drawing happens only through redraw, which needs
 * surfaceReady to be true.
 */
public class CanvasCameraView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    private ImageChargeListener imageChargeListener;
    private String photoPath;
    private SurfaceHolder holder;
    private Bitmap bitmap;
    private PictureBounds bounds;
    /**
     * A drag places the start point at savedX + moveX - downX, so the picture follows the finger
     * from where it was last committed.
     */
    private float downX=0.0f, downY=0.0f;
    private float moveX=0.0f,moveY=0.0f;
    private float savedX=0.0f,savedY=0.0f;

    /**
     * Image height divided by width, set while decoding; updateBounds reads it to letterbox the
     * picture.
     */
    private double aspectRatio=1.0D;

    /**
     * Distance of the committed picture origin from the bounds centre, divided by focalScale (X)
     * or focalPixels (Y).
     */
    private double shiftX,shiftY;


    /**
     * pictureLeft and pictureTop as of the last commit, used as the base while a drag moves the
     * origin.
     */
    private double originX,originY;
    private final double referenceFocal=1780.0D;
    private final double sensorSize = 0.31D;
    /**
     * scaleFactor times the displayed picture height, truncated to int; focalScale divides it by
     * sensorSize.
     */
    private double focalPixels = 0.0D;
    private double focalScale = 0.0D;
    private double pictureWidth,pictureHeight,pictureLeft,pictureTop;
    private Annotation camModel;
    private boolean surfaceReady;
    /**
     * True while a decode runs; setPhoto ignores any new path until it clears.
     */
    private boolean loading=false;
    /**
     * Set once the downsampled bitmap is published, so drawPreview can draw it while loading is
     * still true.
     */
    private boolean previewShown = false;
    private int imageWidth,imageHeight;
    /**
     * Rects are reused across draws rather than allocated on each frame.
     */
    private Rect clipRect = new Rect();
    private Rect pictureRect = new Rect();
    private Rect fullRect = new Rect();
    private Rect thumbRect = new Rect();
    private Bitmap thumbnail;
    private Paint strokePaint;
    private Paint textPaint;
    private Paint backgroundPaint;
    private FocaleListener focaleListener;
    /**
     * Finger spacing at the first two-finger move; -1 means the next move captures it, so zoom
     * starts at 1.
     */
    double initialDistance = -1;
    /**
     * Distance of the saved start point from the bounds centre as a fraction of picture size;
     * layoutPicture uses it to restore placement.
     */
    private double ratioX, ratioY;

    /**
     * Tracks which gesture ran last so switching between drag and pinch commits the earlier one
     * first.
     */
    private boolean pinching = false;
    private boolean moving = false;

    /**
     * Model start value captured at pinch start; null outside a pinch.
     */
    private Double focale = null;

    public CanvasCameraView(Context context) {
        super(context);
        initPaints();
    }

    public CanvasCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CanvasCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Paints a black background, then the bitmap at the model's start point sized pictureWidth by
     * pictureHeight. During loading it shows the bitmap only after the downsampled one was
     * published, otherwise a loading message. With no bitmap it shows one of two messages.
     */
    private void drawPreview(Canvas canvas) {
        if (canvas == null) return;
        int x = getWidth() / 2, y = getHeight() / 2;

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);


        if (bitmap != null) {

            if (loading){
                if(previewShown) {
                    // Right and bottom edges are truncated to int: a start of 10 and width 320.5
                    // give a right edge of 330.
                    pictureRect.set(camModel.getStartX(), camModel.getStartY(), (int) (camModel.getStartX() + pictureWidth), (int) (camModel.getStartY() + pictureHeight));
                    canvas.drawBitmap(bitmap, null, pictureRect, null); }
                else{
                    canvas.drawText(getContext().getString(R.string.canvas_loading), x, y, textPaint);
                }
            }
            else{
                pictureRect.set(camModel.getStartX(), camModel.getStartY(), (int) (camModel.getStartX() + pictureWidth), (int) (camModel.getStartY() + pictureHeight));
                canvas.drawBitmap(bitmap, null, pictureRect, null);

                if(camModel.isEnabled() && thumbnail != null){
                    // A 100 by 100 square whose corner is 100 pixels right of and below the start
                    // point.
                    thumbRect.set(camModel.getStartX()+100, camModel.getStartY()+100, camModel.getStartX() + 200, camModel.getStartY() + 200);
                    canvas.drawBitmap(thumbnail, null, thumbRect, null);

                }
            }

        } else if (loading) {
            canvas.drawText(getContext().getString(R.string.canvas_loading), x, y, textPaint);
        } else {
            canvas.drawText(getContext().getString(R.string.canvas_loading_image), x, y, textPaint);
        }
    }

    /**
     * One-finger drag: records the touch-down point, moves the model on each move and commits with
     * a preview export on release or cancel.
     */
    private void handleSingleTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                initialDistance = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Coming from a pinch, the touch-down point is reset here and the position
                // committed without export, so the drag continues from the current placement
                // instead of jumping.
                if(pinching) {
                    pinching = false;
                    downX = event.getX();
                    downY = event.getY();
                    initialDistance = -1;
                    commitPosition(false);
                }
                moving=true;
                moveX = event.getX();
                moveY = event.getY();
                moveModel();

                // A non-null focale means a pinch started without a pointer-up, so it is cleared
                // and a camera refresh is broadcast.
                if(focale != null){
                    refreshCamera();
                }
                break;

            case MotionEvent.ACTION_UP:
                commitPosition(true);
                initialDistance = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                commitPosition(true);
                break;
        }
    }



    /**
     * Two-finger pinch: reports a new focale without moving the picture.
     */
    private void handleMultiTouch(View v, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:

                refreshCamera();
                break;
            case MotionEvent.ACTION_MOVE:
                // An unfinished drag is committed, with export, before the pinch takes over.
                if(moving) {
                    moving=false;
                    commitPosition(true);
                }
                pinching = true;

                double distance = Math.sqrt(Math.pow(event.getX(1) - event.getX(0), 2) + Math.pow(event.getY(1) - event.getY(0), 2));
                if (initialDistance == -1) {
                    initialDistance = distance;
                }
                // Zoom is current spacing over starting spacing: 200 px growing to 300 px gives
                // 1.5, so a start value of 50 is reported as 75.
                double zoom = distance / initialDistance;
                if(focale == null) {
                    focale = camModel.getStartValue();

                    AppUtils.logDebug("temp_focale = " + focale+ "     ");
                }

                if(focaleListener != null) {
                    focaleListener.onFocaleChanged(focale * zoom);
                }

                break;

        }
    }

    /**
     * Restores the start point from the model's saved offsets, then recomputes size, picture
     * origin and focal values from the current bounds before committing.
     */
    private void reloadPosition(boolean commit) {
        updateBounds();

        if(camModel != null) {

            camModel.setStartX(camModel.getOffsetX());
            camModel.setStartY(camModel.getOffsetY());

            pictureWidth = bounds.getWidth() * camModel.getRatio();
            pictureHeight = bounds.getHeight() * camModel.getRatio();

            AppUtils.logDebug("reload position " +
                    "  x=" + camModel.getStartX() +
                    "    y=" + camModel.getStartY() +
                    "    w=" + pictureWidth +
                    "     h=" + pictureHeight
            );

            // The origin is offset from the start point by minValue of the scaled width and
            // maxValue of the scaled height.
            pictureLeft =  (int) ( camModel.getStartX() + ( camModel.getMinValue() * bounds.getWidth() * camModel.getRatio()));
            pictureTop =  (int) ( camModel.getStartY() + ( camModel.getMaxValue() * bounds.getHeight() * camModel.getRatio()));

            // With bounds height 540, ratio 0.5 and scaleFactor 1.2, focalPixels is 324 and
            // focalScale is about 1045.16.
            focalPixels = (int) ( camModel.getScaleFactor()* (bounds.getHeight() *  camModel.getRatio()));
            focalScale = focalPixels / sensorSize;

        }
        commitPosition(commit);
    }

    private void initPaints() {

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.BLACK);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.RED);
        textPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(AppUtils.spToPx(getContext(), 18));
        textPaint.setTextAlign(Paint.Align.CENTER);

        holder = getHolder();
        holder.addCallback(this);
        surfaceReady = false;

        bounds = new PictureBounds();

        setOnTouchListener(this);

    }

    private void refreshCamera(){
        focale = null;
        AppUtils.sendLocalBroadcast(getContext(), null, "ACTION_ACTUALISER_CAMERA");
    }

    /** Fits the picture inside the view, keeping the image aspect ratio. */
    private void updateBounds() {
        int height = getHeight();
        int width = getWidth();

        // A view 1600 by 900 (0.5625) and an image aspect of 0.5 take this branch: bounds become
        // 1600 by 800 with a top of 50.
        if (aspectRatio < ((double) height) / width) {
            int w = width;
            double h = w * aspectRatio;
            bounds.setBounds(0, (int)(height/2.0D - h/2.0D), w, (int) h);
        } else {
            int h = height;
            int w = (int) (h / aspectRatio);
            bounds.setBounds((int)(width/2.0D-w/2.0D), 0, w, h);
        }
    }

    /**
     * Does nothing until the model has a title, so dragging before a photo is assigned leaves the
     * model untouched.
     */
    private void moveModel(){
        if(camModel == null || camModel.getTitle() == null)return;

        camModel.setStartX((int)( savedX + moveX  - downX));
        camModel.setStartY((int)(savedY + moveY - downY));
        updatePictureOrigin();

    }

    private void updatePictureOrigin() {
        if(camModel == null || camModel.getTitle() == null)
            return;

        // The picture origin is shifted by the same finger delta as the start point, keeping the
        // two in step.
        pictureLeft = (int)(originX + moveX  - downX);
        pictureTop = (int)(originY + moveY - downY);

    }

    public void releaseFrame(){

    }

    /**
     * Centres the scaled picture inside the bounds: bounds 1600 by 800 at (0, 50) with ratio 0.5
     * give dw 800, dh 400 and a start of (400, 250).
     */
    public void reinitPosition(boolean commit) {
        updateBounds();

        if(camModel != null) {
            int dw = (int) (bounds.getWidth() - (int) (bounds.getWidth() * camModel.getRatio()));
            int dh = (int) (bounds.getHeight() - (int) (bounds.getHeight() * camModel.getRatio()));

            camModel.setStartX(bounds.getLeft() + dw / 2);
            camModel.setStartY(bounds.getTop() + dh / 2);

            pictureWidth = bounds.getWidth() * camModel.getRatio();
            pictureHeight = bounds.getHeight() * camModel.getRatio();

            AppUtils.logDebug("reInit position " +
                    "  x=" + camModel.getStartX() +
                    "    y=" + camModel.getStartY() +
                    "    w=" + pictureWidth +
                    "     h=" + pictureHeight
            );

            pictureLeft =  (int) ( camModel.getStartX() + ( camModel.getMinValue() * bounds.getWidth() * camModel.getRatio()));
            pictureTop =  (int) ( camModel.getStartY() + ( camModel.getMaxValue() * bounds.getHeight() * camModel.getRatio()));

            focalPixels = (int) ( camModel.getScaleFactor()* (bounds.getHeight() *  camModel.getRatio()));
            focalScale = focalPixels / sensorSize;

        }
        commitPosition(commit);
    }

    public void onSaveStart(){

    }

    /**
     * Only a model with a non-empty title is saved, but computeRatios always runs and needs a
     * non-null model. Pass true to also export a preview bitmap.
     */
    public void commitPosition(boolean commit){
        if(camModel != null && camModel.getTitle() != null && !camModel.getTitle().isEmpty()) {
            savedX = camModel.getStartX();
            savedY = camModel.getStartY();

            camModel.setOffsetX(camModel.getStartX());
            camModel.setOffsetY(camModel.getStartY());

            originX = pictureLeft;
            originY = pictureTop;

            ProjectHelper.ProjectManager.saveCamera(getContext().getApplicationContext(), camModel);
        }

        computeRatios();

        if (commit) {
            exportPreview();
        }

    }

    /**
     * After recycling, drawPreview falls back to the loading-image message until a new bitmap
     * arrives.
     */
    public void recycleBitmap(){
        AppUtils.logDebug("dechargerBitmap");
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Places the start point at the bounds centre minus ratioX and ratioY times the picture size:
     * bounds 1600 wide at left 0, ratio 0.5 and ratioX 0.5 give tx = 800 - 400 = 400. It neither
     * commits nor redraws.
     */
    public void layoutPicture(){

        double px = bounds.width * camModel.getRatio();
        double py = bounds.height * camModel.getRatio();
        double tx = bounds.left + (bounds.width / 2.0D) - (px*ratioX);
        double ty = bounds.top + (bounds.height / 2.0D)- (py*ratioY);


        if(camModel != null) {
            camModel.setStartX((int)tx );
            camModel.setStartY((int)ty );

            pictureWidth = bounds.getWidth() * camModel.getRatio();
            pictureHeight = bounds.getHeight() * camModel.getRatio();

            pictureLeft =  (int) ( camModel.getStartX() + ( camModel.getMinValue() * bounds.getWidth() * camModel.getRatio()));
            pictureTop =  (int) ( camModel.getStartY() + ( camModel.getMaxValue() * bounds.getHeight() * camModel.getRatio()));

            focalPixels = (int) ( camModel.getScaleFactor()* (bounds.getHeight() *  camModel.getRatio()));
            focalScale = focalPixels / sensorSize;

        }
    }

    public void computeRatios(){

        double w = bounds.width * camModel.getRatio();
        double h = bounds.height * camModel.getRatio();
        double cx = bounds.left + (bounds.width / 2.0D);
        double cy = bounds.top + (bounds.height / 2.0D);
        double mx = savedX;
        double my = savedY;
        // With a centre of 800, savedX of 400 and picture width 800, ratioX is 0.5; the absolute
        // value drops which side of the centre the point lies on.
        double ratioX = Math.abs(cx - mx)/ w;
        double ratioY = Math.abs(cy - my)/ h;

        this.ratioX=ratioX;
        this.ratioY=ratioY;

        this.shiftX = Math.abs(cx - originX)/ focalScale;
        this.shiftY = Math.abs(cy - originY)/ focalPixels;


    }

    /**
     * Renders the current frame into an offscreen bitmap the size of the view and saves it with
     * the model. Any exception, including createBitmap rejecting a zero size before layout, is
     * logged and the preview is not saved.
     */
    public void exportPreview() {
        releaseFrame();
        try {
            Bitmap preview = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(preview);
            drawPreview(canvas);
            ProjectHelper.ProjectManager.saveCameraPreview(getContext().getApplicationContext(), camModel, preview);
        }
        catch(Exception e){
            AppUtils.logVerbose(e.getMessage());
        }
        onSaveStart();
    }

    public void redraw(){
        if(holder != null && surfaceReady) {
            // lockCanvas can return null when the surface is unavailable, so the frame is skipped
            // rather than drawn.
            Canvas canvas = holder.lockCanvas();
            if(canvas != null) {
                drawPreview(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    /** Keeps the view at a 16:9 ratio based on its measured width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = getMeasuredWidth();
        // A measured width of 1080 gives a height of 607 after truncation.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (widthSize / (16.0D / 9.0D)), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Keep the enclosing scroll view from intercepting the gesture
        if(v.getParent().getParent().getParent().getParent() instanceof NestedScrollView){

            NestedScrollView scrollview = ((NestedScrollView)v.getParent().getParent().getParent().getParent());
            scrollview.requestDisallowInterceptTouchEvent(true);
        }

        // Three or more pointers are ignored, but the view still redraws and consumes the event.
        int pointerCount = event.getPointerCount();
        switch(pointerCount) {
            case 1:
                handleSingleTouch(v, event);
                break;
            case 2:
                handleMultiTouch(v, event);
                break;
        }
        redraw();
        return true;
    }

    public void setDistance(double d,float epsPixels){

    }

    public void setImageChargeListener(ImageChargeListener l){
        this.imageChargeListener = l;
    }

    /**
     * The model's title is used as the photo path and must not be null, since setPhoto calls
     * equals on it.
     */
    public void setModel_Cam(Annotation camModel){
        this.camModel = camModel;
        setPhoto(camModel.getTitle());
    }

    public void setPhoto(String path) {
        AppUtils.logDebug("Canvas SetPhoto :" + path+"   isLoading="+loading);
        if (loading) return;
        // A repeated path with a bitmap already present is skipped; a new path, or a missing
        // bitmap, starts a fresh decode.
        if(!path.equals(photoPath) || bitmap == null) {
            photoPath = path;
            loading = true;
            previewShown = false;
            redraw();
        }else{
            AppUtils.logDebug("Photo identique "+path);
            return;
        }
        new AsyncTask<String, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                try {


                        // Decoding bounds only reads the image dimensions without allocating
                        // pixels, giving aspectRatio before any bitmap exists.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds=true;
                        BitmapFactory.decodeFile(params[0], options);

                        imageHeight= options.outHeight;
                        imageWidth = options.outWidth;

                    aspectRatio =(double) imageHeight / (double)imageWidth;

                    // A failed downsampled decode returns null, so onPostExecute runs with no
                    // bitmap.
                    bitmap = AppUtils.decodeSampledFile(params[0],160,90);
                    if(bitmap==null)return null;
                    AppUtils.logDebug("Image temp chargé ! :"+AppUtils.formatFileSize(bitmap.getByteCount()));

                    publishProgress(bitmap);
                    // The same options are reused with bounds-only decoding turned off, so this
                    // decode returns full pixels.
                    options.inJustDecodeBounds=false;
                    bitmap = BitmapFactory.decodeFile(params[0],options);
                    AppUtils.logDebug("Image chargé ! :"+AppUtils.formatFileSize(bitmap.getByteCount()));
                } catch (OutOfMemoryError e) {
                    // Fall back to the last bitmap decoded, if any
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the main thread; the final bitmap, possibly null, replaces the
                // downsampled one.
                CanvasCameraView.this.bitmap = bitmap;
                loading = false;

                // Saved offsets are restored only when both are non-zero; an offset of (0, 120)
                // falls back to centring.
                if( camModel.getOffsetX() != 0 && camModel.getOffsetY() != 0 )
                reloadPosition(false);
                else
                reinitPosition(false);
                redraw();
                exportPreview();
                if(imageChargeListener!= null){
                    imageChargeListener.onImageLoaded(CanvasCameraView.this.bitmap,false);
                }
            }

            @Override
            protected void onProgressUpdate(Bitmap... values) {
                super.onProgressUpdate(values);
                // The downsampled bitmap is shown and positioned at once, and listeners get it
                // with isThumb true.
                bitmap = values[0];
                previewShown = true;
                if( camModel.getOffsetX() != 0 && camModel.getOffsetY() != 0 )
                    reloadPosition(false);
                else
                    reinitPosition(false);
                redraw();
                if(imageChargeListener!= null){
                    imageChargeListener.onImageLoaded(bitmap,true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,photoPath);
    }

    public void setUpdateFocaleListener(FocaleListener listener){
        this.focaleListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        // Redraws only when there is something to show: a bitmap, the loading message, or the
        // message for no photo path.
        if (bitmap != null || loading || photoPath == null || photoPath.isEmpty()) {
            redraw();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing the flag stops redraw from locking a canvas on a destroyed surface.
        surfaceReady = false;
        releaseFrame();
    }

    /** Area of the view in which the picture is laid out. */
    class  PictureBounds{
        /**
         * Set only by updateBounds; all zero until the view has been measured and a photo loaded.
         */
        private int height = 0;
        private int width = 0;
        private int top = 0;
        private int left =0;

        private PictureBounds() {
        }

        private void setBounds(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        private int getTop() {
            return top;
        }

        public int getLeft() {
            return left;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Called with isThumb true for the downsampled bitmap, when one decodes, and false for the
     * final result.
     */
    public interface ImageChargeListener{
        void onImageLoaded(Bitmap bitmap, boolean isThumb);
    }

    /**
     * Receives the pinch-start value times the current zoom on each two-finger move.
     */
    public interface FocaleListener {
        void onFocaleChanged(double focale);
    }
}

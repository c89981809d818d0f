/*
 * Holds the Surface of a bound SurfaceView and, when touch is enabled, pans and pinch-zooms the
 * view by moving its layout bounds directly. onTouch picks a mode from each action. One finger
 * sends events to the GestureDetector, whose onScroll shifts and clamps the bounds. A second
 * finger sends them to the ScaleGestureDetector, which builds a clamped factor and passes it
 * through handleScale to Zoom. The rect fields hold the current scaled rectangle, and
 * videoWidth/videoHeight hold the unscaled size, captured by setVideoSize on the first touch or
 * when the surface changes. Only Bind(Context, SurfaceView) creates the detectors and installs the
 * touch listener.
 */
package cn.garrevio;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

@Deprecated
public class PlayWindow implements SurfaceHolder.Callback, View.OnTouchListener {
    private static final String TAG = PlayWindow.class.getSimpleName();
    VideoSDK SDK = new VideoSDK();
    long playerId = 0;
    /**
     * Defaults to false; until it is enabled, onTouch consumes every event and does nothing with
     * it.
     */
    boolean enableTouch = false;
    private Surface surface = null;
    private SurfaceHolder surfaceHolder = null;
    private SurfaceView surfaceView = null;

    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleGestureDetector;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Holds one of NONE, DRAG or ZOOM, as set by onTouch from the action type.
     */
    int mode = NONE;
    /**
     * Carries over from one pinch to the next and always stays within mMinScale..mMaxScale, that
     * is 1 to 4.
     */
    private float scaleFactor = 1.f;
    /**
     * Holds the last scale actually applied, so handleScale can turn an absolute scale into a step
     * relative to it.
     */
    private float mCurrentScale = 1;
    private float mMinScale = 1;// 当前最小的缩放倍数
    private float mMaxScale = 4f;// 当前最大的缩放倍数

    //相对x，y  相对宽高，实际宽高
    private int rectX,rectY,rectWidth,rectHeight,videoWidth,videoHeight;
    //layout 参数
    private int videoL,videoT,videoR,videoB;
    /**
     * While true, the next touch re-reads the view bounds as the unscaled reference;
     * setFirstTouch(true) forces another read.
     */
    private boolean isFirstTouch=true;

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        float px,py;

        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the step into the running factor and then clamps it, e.g. 1.0 times 1.1
            // gives 1.1, then times 0.8 gives 0.88, which clamps to 1.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(mMinScale, Math.min(scaleFactor, mMaxScale));

            // Zooms about the centre of the unscaled view using integer halves, e.g. 540,960 for a
            // 1080x1920 view.
            handleScale(scaleFactor, videoWidth/2,videoHeight/2);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            px=detector.getFocusX();
            py=detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }


    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 can be null when the first down event of the gesture was not seen, so the scroll
            // is ignored.
            if(e1 ==null) return true;
            // Uses the total offset from the first down event rather than the incremental
            // distanceX/distanceY arguments.
            float _distanceX=e2.getX()-e1.getX();
            float _distanceY=e2.getY()-e1.getY();

            int left,right,top,bottom;
            left=surfaceView.getLeft()+(int)_distanceX;
            right=surfaceView.getRight()+(int)_distanceX;
            top=surfaceView.getTop()+(int)_distanceY;
            bottom=surfaceView.getBottom()+(int)_distanceY;
            Log.d(TAG, "onScroll第一次: left="+left+",top="+top+",right="+right+",bottom="+bottom);

            // If the left edge would move right of 0 and open a gap, pin left to 0 and set right
            // to the current width, e.g. left 30 with width 2160 becomes 0..2160. The same is done
            // for top.
            right=(left>0?surfaceView.getWidth():right);
            left=(left>0?0:left);
            bottom=(top>0?surfaceView.getHeight():bottom);
            top=(top>0?0:top);

            // If the right edge would move inside the unscaled width, pin it there and keep the
            // width, e.g. right 900 with videoWidth 1080 and width 2160 becomes left -1080, right
            // 1080.
            if(right<videoWidth){
                right=videoWidth;
                left=right-surfaceView.getWidth();
            }

            if(bottom<videoHeight){
                bottom=videoHeight;
                top=bottom-surfaceView.getHeight();
            }

            // Keeps the surface buffer at the unscaled size, so larger view bounds stretch the
            // picture instead of resizing the buffer.
            surfaceHolder.setFixedSize(videoWidth,videoHeight);

            Log.d(TAG, "onScroll: surfaceView.Height="+surfaceView.getHeight()
                    +"onScroll: surfaceView.Width="+surfaceView.getWidth());

            Log.d(TAG, "onScroll第二次: left="+left+",top="+top+",right="+right+",bottom="+bottom);
            setSurfaceView(surfaceView,left,top,right,bottom);

            return false;
        }
    }

    /**
     * Only records the player id; this class does not use it.
     */
    public boolean Bind(long playerId) {
        this.playerId = playerId;
        return true;
    }

    /**
     * Refuses a second view. It registers only the holder callback, so touch gestures stay
     * inactive.
     */
    public boolean Bind(SurfaceView surfaceView) {
        if (this.surfaceView != null) return false;
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        return true;
    }

    public void enableTouch(boolean enable){
        this.enableTouch=enable;
    }
    public Surface get() {
        return surface;
    }
    public boolean Bind(Context context, SurfaceView surfaceView) {
        if (this.surfaceView != null) return false;
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.surfaceView.setOnTouchListener(this);
        return true;
    }

    public void setFirstTouch(boolean firstTouch) {
        isFirstTouch = firstTouch;
    }

    /**
     * Returns false when nothing changes. Otherwise it zooms by the ratio to the current scale,
     * e.g. going from 2 to 3 zooms by 1.5.
     */
    public boolean handleScale(float scale, float px, float py) {
        if (mCurrentScale == scale) return false;
        float s = scale / mCurrentScale;
        Zoom(surfaceView, (int) px, (int) py, s);
        mCurrentScale = scale;
        return true;
    }

    /**
     * Scales the rectangle about px,py. With a 1080x1920 rect at 0,0, centre 540,960 and scale 2,
     * x0=-540 and y0=-960, giving rectX=-540, rectY=-960 and a size of 2160x3840.
     */
    private void Zoom(SurfaceView surfaceView, int px, int py, float scale){
        int x0 = rectX - px;
        int y0 = rectY - py;
        int x1 = rectX + rectWidth - px;
        int y1 = rectY + rectHeight - py;
        Log.d(TAG, "Zoom: scale="+scale);
        rectX = (int) (x0 * scale) + px;
        rectY = (int) (y0 * scale) + py;
        rectWidth = (int) ((x1 - x0) * scale);
        rectHeight = (int) ((y1 - y0) * scale);
        Log.d(TAG, "Zoom: rectX="+rectX+",rectY="+rectY);
        Log.d(TAG, "Zoom: rectWidth=" + rectWidth+ ",rectHeight="+rectHeight);
        Log.d(TAG, "Zoom: videoWidth="+videoWidth+",videoHeight="+videoHeight);

        // A rectangle that no longer covers the whole unscaled area, with an edge moved inside or
        // a size smaller than the view, is reset to the unscaled view.
        if(rectX>0 || rectY>0 ||rectWidth<videoWidth || rectHeight<videoHeight){
            rectX=0;
            rectY=0;
            rectWidth=videoWidth;
            rectHeight=videoHeight;
            Log.d(TAG, "Zoom: ------");
        }

        // Caps growth at mMaxScale. It recomputes from the pre-zoom offsets with a factor that
        // makes the width exactly videoWidth*mMaxScale, e.g. 1080*4=4320, which is 2 for a
        // pre-zoom width of 2160.
        if(rectWidth>=videoWidth*mMaxScale || rectHeight>=videoHeight*mMaxScale){
            float scale_=videoWidth*mMaxScale/(x1 - x0);
            rectX = px + (int) (x0*scale_);
            rectY = py + (int) (y0*scale_);
            rectWidth= (int) ((x1 - x0)*scale_);
            rectHeight= (int) ((y1 - y0)*scale_);
        }
        videoL=rectX;
        videoT=rectY;
        videoR=videoL+rectWidth;
        videoB=videoT+rectHeight;
        Log.d(TAG, "Zoom: videoL="+videoL+",videoR="+videoR);
        Log.d(TAG, "Zoom: videoT="+videoT+",videoB="+videoB);
        surfaceHolder.setFixedSize(videoWidth,videoHeight);
        setSurfaceView(surfaceView,videoL,videoT,videoR,videoB);
    }

    /**
     * Sets the bounds without requesting layout, so a later layout pass of the parent can put back
     * the original bounds.
     */
    private void setSurfaceView(SurfaceView surfaceView,int left,int top,int right,int bottom){
        surfaceView.setLeft(left);
        surfaceView.setTop(top);
        surfaceView.setRight(right);
        surfaceView.setBottom(bottom);
    }

    /**
     * Captures the current bounds as the unscaled reference. Here videoR and videoB hold the width
     * and height, not the right and bottom edges.
     */
    private void setVideoSize(){
        videoL=surfaceView.getLeft();
        videoT=surfaceView.getTop();
        videoR=surfaceView.getWidth();
        videoB=surfaceView.getHeight();
        rectX=videoL;
        rectY=videoT;
        videoWidth=rectWidth=videoR;
        videoHeight=rectHeight=videoB;

        Log.d(TAG, "surfaceChanged: videoWidth="+videoWidth+",videoHeight="+videoHeight);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true even when disabled, so the view never passes the touch on.
        if(!enableTouch) return true;
        if(isFirstTouch) {
            setVideoSize();
            isFirstTouch = false;
        }
        Log.d(TAG, "onTouch: event.getAction():"+event.getAction());
        Log.d(TAG, "onTouch: event:"+(event.getAction()&MotionEvent.ACTION_MASK));
        // Masking removes the pointer index, so a second finger down matches ACTION_POINTER_DOWN
        // whichever pointer it is.
        switch (event.getAction()&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                break;

            case MotionEvent.ACTION_UP:

                mode = NONE;
                break;

            // Lifting any finger ends the zoom. Later moves are ignored until a new ACTION_DOWN
            // starts a drag.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
        }

        // Only the detector for the current mode receives events, so the gesture detector sees
        // nothing while a zoom is in progress.
        if(mode==DRAG){
            mGestureDetector.onTouchEvent(event);
        }
        if (mode == ZOOM) {
             mScaleGestureDetector.onTouchEvent(event);
        }

        return true;
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // get() returns null before this call and after surfaceDestroyed.
        surface = holder.getSurface();
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
       // Each surface change re-reads the reference size from the view's current bounds.
       setVideoSize();

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
    }
}

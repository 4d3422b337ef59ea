/*
 * Shows one bitmap decoded from the path extra and moves it by editing a single Matrix, which is
 * applied to the ImageView after each change. Pinch gestures scale around the fingers' focus
 * through a ScaleGestureDetector, while one-finger moves translate by the distance from the last
 * recorded touch point. The bitmap is decoded in afterBindListeners, after findViews and
 * setListeners have run, and the initial fit is posted so it runs once the view has a size.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;

/**
 * 查看试题中的图片：双指缩放、单指拖动
 * <p>
 * extra "path": 本地图片文件路径
 */
public class ImageZoomAct extends AppBaseActivity {

    private String path;
    private Bitmap bitmap;
    private ImageView imageView;
    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Last touch position, used as the drag origin; it is updated on every move so that switching
     * between pinch and drag does not make the image jump.
     */
    private float lastX, lastY;

    @Override
    protected void loadExtras() {
        path = getIntent().getStringExtra("path");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.act_show_image);
    }

    @Override
    protected void findViews() {
        imageView = (ImageView) findViewById(R.id.show_image);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.close_image_btn).setOnClickListener(this);
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so its isInProgress state is current when
                // the move case checks it.
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // When the first pointer lifts, pointer 1 is the one that stays down, so its
                    // position becomes the drag origin; otherwise pointer 0 is used.
                    int idx = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                            && event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(idx);
                    lastY = event.getY(idx);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        imageView.setImageMatrix(matrix);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                }
                return true;
            }
        });
    }

    @Override
    protected void afterBindListeners() {
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
        // 布局完成后让图片居中适应屏幕
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // Fits the bitmap inside the view while keeping its aspect ratio: a 2000x1000
                // bitmap in a 1000x800 view scales by 0.5 to 1000x500 and shifts down 150 px.
                matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
                imageView.setImageMatrix(matrix);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_image_btn) {
            finish();
        }
    }
}

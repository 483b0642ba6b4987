/*
 * Draws an animated hint over a black screen: a white circle that pulses, fades or travels, with
 * an instruction line centred on top. Each onDraw calls tracePath, which moves the circle for the
 * current step and calls invalidate, so the view keeps redrawing itself. The step moves forward
 * only one at a time through setTutorial. onSizeChanged must run before drawing, because the
 * bitmap and the movement limits come from it.
 */
package cl.gotcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import java.util.Random;

public class TutorialView extends View {
    public static final int START_RECORD_TUTORIAL = 1;
    public static final int STOP_RECORD_TUTORIAL = 2;
    public static final int SETTINGS_TUTORIAL = 3;
    private final Paint circlePaint;
    private final Random random;
    private final Context context;
    private final Paint textPaint;
    private final Rect bounds;
    private final int border = 100;
    private Path circlePath;
    private Paint mBitmapPaint;
    private Bitmap mBitmap;
    private int xLimit;
    private int yLimit;
    private int Step = 0;
    private int textSize = 50;

    private float x = 0;
    private float y = 0;
    private float xSpeed;
    private float ySpeed;
    private float radius = 0;
    private String text;
    private boolean pictureflag = true;

    public TutorialView(Context c) {
        super(c);
        random = new Random();
        this.context = c;

        // bitmap paint, circle paint and circle path
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        circlePaint = new Paint();
        circlePath = new Path();

        // and we set a new Paint with the desired attributes
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);

        //textpaint
        textPaint = new Paint();
        bounds = new Rect();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
    }

    public void setTutorial(int step) {
        // Only the next step is taken. From step 1, setTutorial(2) moves on, but setTutorial(3) or
        // setTutorial(1) does nothing.
        if (Step + 1 == step) {
            Step = step;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The limits keep circles 100 px from the edges. For a width of 1080, xLimit is 980, and
        // random x values fall in 100 to 979. Width and height must exceed 200, or nextInt gets a
        // bound that is not positive and throws.
        xLimit = w - border;
        yLimit = h - border;

        // Per frame the circle moves 2% of each side, and y falls so that it goes up. On a 1080 by
        // 1920 view that is 21.6 px right and 38.4 px up.
        xSpeed = w * 0.02f;
        ySpeed = -(h * 0.02f);
    }

    private void tracePath() {
        switch (Step) {
            //Take picture tutorial
            case 0:
                pictureTutorial();
                break;
            case START_RECORD_TUTORIAL:
                startRecordTutorial();
                break;
            case STOP_RECORD_TUTORIAL:
                stopRecordTutorial();
                break;
            case SETTINGS_TUTORIAL:
                settingTutorial();
                break;
        }
    }

    private void stopRecordTutorial() {
        //Reset fades
        if (radius < 0) {
            radius = 30;
            //Random location on screen
            x = random.nextInt(xLimit - border) + border;
            y = random.nextInt(yLimit - border) + border;
        }
        //Fade out
        radius -= 0.2f;

        circlePath.reset();

        circlePath.addCircle(x, y, radius, Path.Direction.CW);
        text = context.getString(R.string.tutorial_stop_record);
        invalidate();
    }

    private void startRecordTutorial() {
        //Reset fades
        if (radius > 30) {
            radius = 0;
            //Random location on screen
            x = random.nextInt(xLimit - border) + border;
            y = random.nextInt(yLimit - border) + border;
        }
        //Fade in
        radius += 0.2f;

        circlePath.reset();

        circlePath.addCircle(x, y, radius, Path.Direction.CW);
        text = context.getString(R.string.tutorial_start_record);
        invalidate();
    }

    private void pictureTutorial() {
        // A new spot is picked only while the radius is exactly zero, as on the first frame.
        if (radius == 0) {
            x = random.nextInt(xLimit - border) + border;
            y = random.nextInt(yLimit - border) + border;
        }
        // The radius grows by 0.7 until it passes 30, then shrinks by 0.7 until it drops below 0.
        if (pictureflag) {
            if (radius > 30) {
                pictureflag = false;
            }
            radius += 0.7f;
        } else {
            if (radius < 0) {
                pictureflag = true;
                radius = 0;
            }
            radius -= 0.7f;
        }
        // you add a circle to the path
        circlePath.reset();
        circlePath.addCircle(x, y, radius, Path.Direction.CW);

        text = context.getString(R.string.tutorial_take_picture);
        //repaint
        invalidate();
    }

    private void settingTutorial() {
        // The circle starts at the bottom left only if x is still 0. Otherwise it carries on from
        // the spot left by the earlier step.
        if (x == 0) {
            x = border;
            y = yLimit;
        }

        circlePath.reset();
        circlePath.addCircle(x, y, 30, Path.Direction.CW);

        //Move up
        x += xSpeed;
        y += ySpeed;
        // Passing the right limit or the top border sends the circle back to the start.
        if (x > xLimit || y < border) {
            // restart from the bottom left corner
            x = border;
            y = yLimit;
        }

        text = context.getString(R.string.tutorial_settings);
        //repaint
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the background, the bitmap and the circle path
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(circlePath, circlePaint);

        // The path is updated after it has been drawn, so each frame shows the circle computed on
        // the frame before.
        tracePath();


        int xPos = (canvas.getWidth() / 2);
        // Adding half of the negated ascent plus descent centres the text vertically on the
        // midline.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The text size is lowered one step at a time until the text fits within xLimit. The
        // smaller size stays in the field, so later, shorter texts are not enlarged again.
        while (bounds.width() > xLimit) {
            textSize--;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
        }
        canvas.drawText(text, xPos, yPos, textPaint);
    }
}

/*
 * Draws a caption label whose background is a slanted four-sided shape filled with a vertical
 * gradient, with an optional dark stroke along its right and bottom edges, and then lets TextView
 * draw the text on top. The colors come from a color state list resource. Normally the gradient
 * runs from its default color to its pressed-state color; when the unselected flag is set, it runs
 * between its unselected and unselected-pressed colors. The flag and the resource are read from
 * XML attributes in the constructors or set through the setters. The flag is also published as a
 * custom drawable state through onCreateDrawableState.
 */
package com.dalvolio.oner.lifa.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dalvolio.oner.lifa.R;

@SuppressLint("AppCompatCustomView")
public class CaptionTextView extends TextView {

    /**
     * Rebuilt on every draw call, so no settings carry over between frames.
     */
    Paint paint;
    private boolean unselected = false;
    /**
     * Holds the resource id of a color state list, not a color value; darkblue is both the default
     * and the value that skips a second lookup in draw.
     */
    private int canvasColorResource = R.color.darkblue;
    /**
     * Extra drawable state merged in when unselected is true, so state lists and selectors can
     * match it.
     */
    private static final int[] UNSELECTED_STATE_SET = {
            R.attr.unselected
    };


    /**
     * instantiate from a Java call => constructor with one parameter
     * @param context Context
     */
    public CaptionTextView(Context context) {
        super(context);

        Log.d("CaptionTextView", "CaptionTextView simple constructor: no attributes");

    }
    /**
     * instantiate from an XML => constructor with two parameters and recover the attributes of the view.
     * @param context Context
     * @param attrs attrs
     */
    public CaptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // With no attributes the defaults are kept; otherwise both values are read from the
            // styleable set.
            if (attrs==null || attrs.getAttributeCount()<= 0) {
                Log.d("CaptionTextView", "CaptionTextView no attributes");
            } else {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CaptionTextView);
                try {
                  // get the unselected flag and the canvas color specified using the names in attrs.xml
                    unselected = a.getBoolean(R.styleable.CaptionTextView_unselected, false);
                    canvasColorResource = a.getResourceId(R.styleable.CaptionTextView_canvasColor, R.color.darkblue);

                } finally {
                    // The TypedArray is recycled even if reading fails; the error is then caught
                    // below and only logged, leaving the defaults or whatever was already read.
                    a.recycle();
                }
            }
        } catch (Throwable e) {
            Log.e("CaptionTextView", "CaptionTextView error getAttributeName: " + e.getMessage());
        }
        Log.d("CaptionTextView", "CaptionTextView unselected = " + unselected);
    }
    /**
     * instantiate from an XML => constructor with three parameters and recover the attributes of the view.
     * @param context Context
     * @param attrs attrs
     * @param defStyle defStyle
     */
    public CaptionTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Uses the same attribute handling as the two-argument constructor; defStyle only reaches
        // the superclass, because the attributes here are obtained without it.
        try {
            if (attrs==null || attrs.getAttributeCount()<= 0) {
                Log.d("CaptionTextView", "CaptionTextView no attributes");
            } else {

                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CaptionTextView);
                try {
                    // get the unselected flag and the canvas color specified using the names in attrs.xml
                    unselected = a.getBoolean(R.styleable.CaptionTextView_unselected, false);
                    canvasColorResource = a.getResourceId(R.styleable.CaptionTextView_canvasColor, R.color.darkblue);

                } finally {
                    a.recycle();
                }
            }
        } catch (Throwable e) {
            Log.e("CaptionTextView", "CaptionTextView1 error getAttributeName: " + e.getMessage());
        }

        Log.d("CaptionTextView", "CaptionTextView unselected = " + unselected);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (unselected) {
            // Asks for one extra slot so that mergeDrawableStates has room for the unselected
            // state.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, UNSELECTED_STATE_SET);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        paint = new Paint();
        paint.setAntiAlias(true);

        // Starts with darkblue as a fallback, so a custom resource that fails to load still leaves
        // a usable state list.
        ColorStateList setColor = ResourcesCompat.getColorStateList(this.getResources(), R.color.darkblue , this.getContext().getTheme()) ;

        try {
            if (canvasColorResource != R.color.darkblue) {
                setColor = ResourcesCompat.getColorStateList(this.getResources(), canvasColorResource, this.getContext().getTheme()) ;
            }
        }
        catch (Throwable e){
            Log.v("CaptionTextView", "CaptionTextView ID = "+ this.getResources().getResourceEntryName(this.getId())+" error loading color res "+canvasColorResource+" check if exists! using default");
        }


        // The gradient always runs from the list's default color to its pressed-state color; it
        // does not follow the view's real pressed state.
        int colorFrom = setColor.getDefaultColor();
        int colorTo = setColor.getColorForState(new int[]{android.R.attr.state_pressed}, setColor.getDefaultColor());
        float corner = this.getResources().getDimension(R.dimen.corner_button);

        if (unselected) {
            // When unselected, both ends come from states that include the custom attribute, each
            // falling back to the default color.
            colorFrom = setColor.getColorForState(new int[]{R.attr.unselected }, setColor.getDefaultColor());
            colorTo =  setColor.getColorForState(new int[]{R.attr.unselected, android.R.attr.state_pressed }, setColor.getDefaultColor());
         }

        /*
         * Draw background texture for the view.
         */
        paint.setStyle(Style.FILL);
        paint.setStrokeJoin(Join.ROUND);

        // edge_width, in pixels, insets the shape from the right and bottom and sets the stroke
        // width; below 0.5 no stroke is drawn.
        float width = this.getResources().getDimension(R.dimen.edge_width);


        if (width >= 0.5f) {
            // Builds an open path along the slanted right edge and the bottom; for example, width
            // 100, height 40 and edge 2 give (98,0) to (78,38) to (2,38). It is stroked in
            // translucent black with a shadow shifted half an edge right and one edge down.
            Path path = new Path();
            path.moveTo(this.getWidth() - width, 0);
            path.lineTo(this.getWidth() - this.getHeight()/2f - width, this.getHeight()-width);
            path.lineTo(width, this.getHeight()-width);

            Paint shadow = new Paint();
            // Joints are rounded only when corner_button is above one pixel, the same rule the
            // fill follows below.
            if (corner > 1) {
                shadow.setPathEffect(new CornerPathEffect(corner));
            }
            shadow.setAntiAlias(true);
            shadow.setStyle(Style.STROKE);
            shadow.setStrokeJoin(Join.ROUND);
            shadow.setStrokeWidth(width);
            shadow.setShader(null);

            shadow.setColor(this.getResources().getColor(R.color.colorBlackTransparent));
            shadow.setShadowLayer(width, width / 2f, width, this.getResources().getColor(R.color.colorBlackTransparent));

            canvas.drawPath(path, shadow);
        }

        Path path = new Path();
        if (corner > 1) {
            CornerPathEffect effect = new CornerPathEffect(corner);
            paint.setPathEffect(effect);
        }

        // The vertical gradient runs from the top to the inset bottom, and MIRROR repeats it
        // reversed past that edge; clearing the shadow layer stops the fill from casting one.
        paint.setShader(new LinearGradient(0, 0, 0, this.getHeight()-width, colorFrom, colorTo, Shader.TileMode.MIRROR));
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setStrokeWidth(1);

        // Builds a closed parallelogram whose top edge runs from x = height/2 to the right inset
        // and whose bottom runs from x = 0 to width minus height/2 minus the inset. For example,
        // 100 by 40 with edge 2 gives (98,0), (20,0), (0,37) and (78,37).
        path.moveTo(this.getWidth() - width, 0);
        path.lineTo(this.getHeight()/2f, 0);
        path.lineTo(0, this.getHeight()-width-1);
        path.lineTo(this.getWidth() - this.getHeight()/2f - width, this.getHeight()-width-1);
        path.lineTo(this.getWidth() - width, 0);
        canvas.drawPath(path, paint);

        /*
         * Call the super method to keep any drawing from the parent side.
         */
        super.draw(canvas);
    }

    public int getCanvasColorResource() {
        return canvasColorResource;
    }
    public boolean getUnselected() {
        return unselected;
    }

    /**
     * The id is only resolved in draw; an id that fails to load falls back to darkblue there.
     */
    public void setCanvasColorResource(int d) {
        canvasColorResource = d;
        // Requests a new layout with the changed color resource.
        requestLayout();

    }
    public void setUnselected(boolean c) {
        // Requests the layout and refresh internal state only if the flag differs from the current one.
        if (c != unselected) {
            unselected = c;
            // refreshDrawableState makes onCreateDrawableState run again, which adds or drops the
            // unselected state.
            refreshDrawableState();
            requestLayout();
        }

    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();

        // Always reports the click as handled, whether or not a listener is set.
        return true;
    }
}

/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the fit
 * flags, an optional ancestor id and two ratios from XML attributes into final fields. onMeasure
 * takes the space offered minus padding, may cap it to a fraction of that ancestor's size, and
 * passes EXACTLY specs built from the drawable's proportions to ImageView.onMeasure. With no
 * drawable, no fit flag, or no positive intrinsic size to divide by, it measures with the
 * unchanged specs.
 */
package lex.smoothjazzmusic.biz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView
 */

public class AspectRatioImageView extends ImageView {
	
	/**
	 * When both fit flags are set, the image is scaled uniformly to fit inside the available box.
	 */
	private final boolean	fitWidth;
	private final boolean	fitHeight;
	/**
	 * Id of an ancestor view whose size, times the ratios below, caps the space this view uses.
	 */
	private final int 		relativeToId;
	/**
	 * Fractions of the ancestor's width and height; both default to 1, which turns the ancestor
	 * cap off.
	 */
	private final double 	widthRatio;
	private final double 	heightRatio;
	
    /**
     * XML inflation constructor; it passes a default style attribute of 0 to the full constructor.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        
        // Bit 0 of aspectFit turns on width fitting and bit 1 turns on height fitting, so 3 sets
        // both.
        fitWidth	 = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0)&1)==1;
        fitHeight	 = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0)&2)==2;
        // View.NO_ID means no ancestor is used to limit the size; onMeasure checks for that exact
        // value.
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRelativeTo, View.NO_ID);
        // Ratios are read as floats and widened to double for the measuring arithmetic.
        widthRatio 	 = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        heightRatio  = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        
        // The TypedArray must be recycled once every attribute has been read; no value is read
        // from it after this.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        /** NOTE: we neither control the width nor the height mode!! */
        final int		 pW = this.getPaddingLeft() + this.getPaddingRight();
        final int		 pH = this.getPaddingTop() + this.getPaddingBottom();
        
        // Available content size; width and height are used only by the three fit branches, never
        // by the plain fallbacks.
        double width  = MeasureSpec.getSize(widthMeasureSpec)  - pW;
        double height = MeasureSpec.getSize(heightMeasureSpec) - pH;
        
        // -1 stays in place unless a matching ancestor with layout params is found.
        double newWidth = -1; 
        double newHeight = -1;
        
        // Limit width and height to a fraction of the ancestor with id relativeToId
        if (relativeToId != View.NO_ID && (widthRatio != 1 || heightRatio != 1) ) {
        	// Walks up the parent chain until a view with relativeToId is found or a non-View
        	// parent ends the walk.
        	View parentWithId = (View) this.getParent();
        	while(parentWithId != null) {
        		if (parentWithId.getId() == relativeToId) {
        			ViewGroup.LayoutParams lp = parentWithId.getLayoutParams();
        			if ( lp != null) {
        				// A positive layout size is a fixed pixel size and is used directly;
        				// MATCH_PARENT and WRAP_CONTENT are negative, so the measured size is
        				// used. E.g. a 1000 px wide ancestor, ratio 0.5 and 20 px padding give
        				// 480.
        				newWidth = ( lp.width>0 ? lp.width : parentWithId.getMeasuredWidth() ) * widthRatio - pW;
        				newHeight = ( lp.height>0 ? lp.height : parentWithId.getMeasuredHeight() ) * heightRatio - pH;
        				// The cap only ever shrinks the available size, and a zero or negative
        				// result is ignored.
        				if (newWidth > 0 && width > newWidth) {
        					width = newWidth;
        				}
        				if (newHeight > 0 && height > newHeight) {
        					height = newHeight;
        				}
        			}
        			// The search stops at the first matching ancestor, even when its layout params
        			// are null.
        			break;
        		}
        		parentWithId = parentWithId.getParent() instanceof View ? (View) parentWithId.getParent() : null;
        	}
        }        
                
        final Drawable drawable = this.getDrawable();

        if (drawable != null) {
            if (fitWidth && fitHeight) {
	        	final double iW  = drawable.getIntrinsicWidth();
	            final double iH  = drawable.getIntrinsicHeight();
	            
	            // Drawables with no intrinsic size report -1, which would give a negative or
	            // infinite scale.
	            if(iW > 0d && iH > 0d) {	            	
		            // Get scale to change image size to fit matching dims.
		            final double scale = Math.min(Math.abs(width/iW), Math.abs(height/iH));
		            
                    // E.g. a 300x400 content box and a 100x50 image give scale min(3, 8) = 3, so
                    // 300x150 plus padding; 0.5 rounds before the int cast.
                    super.onMeasure(
                    	    MeasureSpec.makeMeasureSpec((int) (iW * scale + 0.5) + pW, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec((int) (iH * scale + 0.5) + pH, MeasureSpec.EXACTLY)
                    );
                    
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            } else if (fitWidth) {
            	final double iW = drawable.getIntrinsicWidth();
                if (iW > 0d) {                	
                    // The width spec is kept; height follows the available width, e.g. width 300
                    // and a 200x100 image give (int)(0.5 + 150) = 150 plus vertical padding.
                    super.onMeasure(
                       	widthMeasureSpec,
                       	MeasureSpec.makeMeasureSpec(
                       			(int) (0.5 + (width * drawable.getIntrinsicHeight()) / iW) + pH
                       		, MeasureSpec.EXACTLY)
                    );                   
                } else {
                    // Do it normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
            	final double iH = drawable.getIntrinsicHeight();
                if (iH > 0d) {
                	
                    // Mirror of the width case: height spec kept, width = height times intrinsic
                    // width over intrinsic height, rounded, plus horizontal padding.
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec(
                    				(int) (0.5 + (height * drawable.getIntrinsicWidth()) / iH) + pW
                    				, MeasureSpec.EXACTLY), 
                    		heightMeasureSpec
                    );
                } else {
                    // Do it normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
//end of class AspectRatioImageView

/*
 * Extends PopupWindow with a pointer image stacked above a framed content area, and shows the
 * window under an anchor view. It keeps the window inside the visible screen while lining the
 * pointer up with the anchor's centre. setContentView builds the pointer-and-frame layout around
 * the caller's view. showAsPointer works out a horizontal offset from the align mode, clamps it to
 * the screen margins, and pads the pointer to match before showing the window as a drop-down.
 */
package au.com.ralnovel.reader.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import au.com.ralnovel.reader.R;

public class PopupMenu extends PopupWindow {
	public enum AlignMode {
		CENTER_FIX,
		AUTO_OFFSET
	}

	//variable
	private LinearLayout mContainer;
	private FrameLayout mContent;
	private ImageView mAnchorImage;
	private int mPointerHeight;
	private AlignMode mAlignMode = AlignMode.AUTO_OFFSET;
	private int mMarginScreen;
	
	
	//property	
	public AlignMode getAlignMode() {
		return mAlignMode;
	}

	public void setAlignMode(AlignMode alignMode) {
		mAlignMode = alignMode;
	}

	/**
	 * These accessors read and write the same field as the align-mode pair.
	 */
	public AlignMode getOffsetMode() {
		return mAlignMode;
	}

	public void setOffsetMode(AlignMode offsetMode) {
		mAlignMode = offsetMode;
	}
	
	public int getMarginScreen() {
		return mMarginScreen;
	}

	public void setMarginScreen(int marginScreen) {
		mMarginScreen = marginScreen;
	}
	
	
	

	public PopupMenu(Context context, int width, int height) {
		super(width, height);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);

		mAnchorImage = new ImageView(context);

		mContent = new FrameLayout(context);

		mPointerHeight = context.getResources().getDimensionPixelOffset(R.dimen.popup_menu_pointer_height);

		mAnchorImage.setImageResource(R.drawable.ic_popup_pointer);
		mAnchorImage.setAdjustViewBounds(true);
		mContent.setBackgroundResource(R.drawable.ic_popup_background);

		// PopupWindow needs a background drawable for outside touches to dismiss it on older
		// platform versions; an empty ColorDrawable adds nothing visible.
		setBackgroundDrawable(new ColorDrawable());
		setOutsideTouchable(true);
		setFocusable(true);
	}

	@Override
	public void setContentView(View contentView) {
		// Null is ignored. Each call clears the container and re-adds the pointer, at the fixed
		// pointer height, above the content frame.
		if (contentView != null) {
			mContainer.removeAllViews();
			mContainer.addView(mAnchorImage, ViewGroup.LayoutParams.WRAP_CONTENT, mPointerHeight);
			mContainer.addView(mContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mContent.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			super.setContentView(mContainer);
		}
	}

	public void showAsPointer(View anchor) {
		showAsPointer(anchor, 0, 0);
	}

	public void showAsPointer(View anchor, int yoff) {
		showAsPointer(anchor, 0, yoff);
	}

	public void showAsPointer(View anchor, int xoff, int yoff) {
		Rect rect = new Rect(); 
		anchor.getWindowVisibleDisplayFrame(rect);
		int displayWidth = rect.right - rect.left;
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		
		if (mAlignMode == AlignMode.AUTO_OFFSET) {
			float centerScreenX = rect.centerX();
			float centerAnchor  = location[0];
			// For example, with the screen spanning 0 to 1000 (centre 500), an anchor at x 900
			// that is 100 wide, and a popup 300 wide, percent is -0.4 and xoff = -100 + -60 =
			// -160. The right check then sees 1040 > 1000 and moves xoff to -200, so the popup
			// spans 700 to 1000.
			float percent = (centerScreenX - centerAnchor) / displayWidth;
			xoff = (int) ((anchor.getWidth() - getWidth()) / 2 + percent * getWidth() / 2);
		} else if (mAlignMode == AlignMode.CENTER_FIX){
			xoff = (anchor.getWidth() - getWidth()) / 2;
		}
		
		// Both edge checks use the offset before any clamping
		int leftMarginAbsolute = location[0] + xoff;
		int rightMarginAbsolute = location[0] + xoff + getWidth();
		if (rightMarginAbsolute > displayWidth - mMarginScreen) {
			xoff = displayWidth - mMarginScreen - getWidth() - location[0];
		}
		
		// This check runs after the right check, so when both fire the left edge wins.
		if (leftMarginAbsolute < rect.left + mMarginScreen) {
			xoff = rect.left + mMarginScreen - location[0]; 
		}
		
		computePointerLocation(anchor, xoff);
		super.showAsDropDown(anchor, xoff, yoff);
	}

	private void computePointerLocation(View anchor, int xoff) {
		int anchorWidth = anchor.getWidth();
		int intrinsicImageHeight = mAnchorImage.getDrawable().getIntrinsicHeight();
		int intrinsicImageWidth = mAnchorImage.getDrawable().getIntrinsicWidth();
		// The pointer width is scaled to keep its aspect ratio at mPointerHeight; a 40x40 drawable
		// at height 20 becomes 20 wide.
		int calculatedImageWidth = (int) (((float) mPointerHeight / intrinsicImageHeight) 
				* intrinsicImageWidth);

		int offsetX = (anchorWidth - calculatedImageWidth) / 2;
		// Padding is measured from the popup's left edge, which sits xoff from the anchor. With
		// anchor width 100, pointer width 20 and xoff -200, the padding is 40 + 200 = 240, which
		// centres the pointer over the anchor.
		mAnchorImage.setPadding(offsetX - xoff, 0, 0, 0);
	}

	@Override
	public void setClippingEnabled(boolean enabled) {
		super.setClippingEnabled(enabled);
	}
}

/*
 * A chip-shaped touchable view with a label and an icon. When released, it becomes selected, plays
 * an animation on another view, then fades itself out. init reads the XML attributes, builds a
 * rounded background tinted by the selected state, and registers the chip as its own touch
 * listener. onTouch drives the cycle: a release while idle selects the chip and calls
 * playAnimation, and a release during an animation calls cancelAnimation. playAnimation finds the
 * target view, disables clipping up its ancestors, starts the animation and can schedule a press
 * and release of the target through the handler.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import eu.dallevo.android.mpv.R;

import unnamed.AppUtils;

public class Chips extends LinearLayout implements View.OnTouchListener {

	
	private boolean	showText;
	private TextView	labelView;
	private AppCompatImageView	iconView;
	private ColorStateList	tintList;
	private Drawable	icon;
	private Drawable	selectedIcon;
	private int	iconTint;
	private int	backgroundColor;
	private int	textColor;
	private int	selectedColor;
	private String	text;
	private String	selectedText;
	private boolean	hideLabelOnSelect;
	
	private Handler	handler;
	
	private	Integer	animationRes;
	private	Integer	animatedViewId;
	private	Integer	intervalStart;
	private	Integer	intervalEnd;
	
	private View	animatedView;
	private boolean	animating	= false;
	private Animation.AnimationListener	animationListener;
	
	public Chips(Context context) {
		super(context);
		init(null);
    }

	public Chips(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public Chips(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(attrs);
		
	}

	private void init(AttributeSet attrs) {

		LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.item_chips, this, true);

        labelView = this.findViewById(R.id.chips_view_text);
        iconView = this.findViewById(R.id.chips_view_icon);

        ViewCompat.setElevation(this, AppUtils.dpToPx(getContext(), 2));
		
		// With no attributes, the background and touch listener are never set up.
		if (attrs != null) {
			TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.Chips);
			try {
				// Indices are positions in R.styleable.Chips: 13 showText (default
				// true), 8 hideLabelOnSelect (default false), 1 background color.
				showText = a.getBoolean(R.styleable.Chips_chips_view_show_text, true);
				hideLabelOnSelect = a.getBoolean(R.styleable.Chips_chips_label_hide_on_select, false);
				backgroundColor= a.getColor(R.styleable.Chips_chips_bg, ContextCompat.getColor(getContext(), R.color.md_grey_300));
				
				// When chips_bg_selected is absent, selectedColor stays 0, a fully transparent
				// color, for the selected state.
				if (a.hasValue(R.styleable.Chips_chips_bg_selected)) {
					int	backSelRes = a.getResourceId(R.styleable.Chips_chips_bg_selected, -1);
					if (backSelRes != -1) {
						selectedColor= ContextCompat.getColor(getContext(), backSelRes);
					}
				}
				
				if (a.hasValue(R.styleable.Chips_chips_text)) {
					text = a.getString(R.styleable.Chips_chips_text);
				}
				
				if (a.hasValue(R.styleable.Chips_chips_text_selected)) {
					selectedText = a.getString(R.styleable.Chips_chips_text_selected);
				}
				

				if (a.hasValue(R.styleable.Chips_chips_icon)) {
					int iconRes = a.getResourceId(R.styleable.Chips_chips_icon, -1);
					
					if (iconRes != -1) {
						icon = ContextCompat.getDrawable(getContext(), iconRes);
					}
				}

				if (a.hasValue(R.styleable.Chips_chips_icon_selected)) {
					int selectedIconRes = a.getResourceId(R.styleable.Chips_chips_icon_selected, -1);

					if (selectedIconRes != -1) {
						selectedIcon = ContextCompat.getDrawable(getContext(), selectedIconRes);
					}
				}

				// iconTint and textColor are only assigned inside these tests, so each stays 0
				// (transparent) when its attribute is missing.
				if (a.hasValue(R.styleable.Chips_chips_icon_tint)) {
					iconTint = a.getColor(R.styleable.Chips_chips_icon_tint, ContextCompat.getColor(getContext(), R.color.text));
				}

				if (a.hasValue(R.styleable.Chips_chips_text_color)) {
					textColor= a.getColor(R.styleable.Chips_chips_text_color, ContextCompat.getColor(getContext(), R.color.text));
				}
				
				
				// Only the id is stored here: the target lives elsewhere in the hierarchy and may
				// not exist yet, so playAnimation looks it up from the root view later.
				if (a.hasValue(R.styleable.Chips_chips_view_animated)) {
					int	animatedViewRes = a.getResourceId(R.styleable.Chips_chips_view_animated, -1);
					AppUtils.logDebug("getparent " + getParent());
					AppUtils.logDebug(" Chips_chips_view_animated id  " + animatedViewRes);

					if (animatedViewRes != -1) {
						animatedViewId = animatedViewRes;
					}
				}
				
				if (a.hasValue(R.styleable.Chips_chips_anim)) {
					int animRes = a.getResourceId(R.styleable.Chips_chips_anim, -1);
					
					if (animRes != -1) {
						animationRes = animRes;
					}
				}

				// Both interval values must be present for playAnimation to schedule the press and
				// release steps.
				if (a.hasValue(R.styleable.Chips_chips_interval_debut)) {
					intervalStart = a.getInteger(R.styleable.Chips_chips_interval_debut, 0);
				}

				if (a.hasValue(R.styleable.Chips_chips_interval_fin)) {
					intervalEnd =  a.getInteger(R.styleable.Chips_chips_interval_fin, 1000);
				}

				GradientDrawable	back = new GradientDrawable();
				back.setShape(GradientDrawable.RECTANGLE);
				back.setCornerRadius(AppUtils.dpToPx(getContext(), 16));
				back.setColor(backgroundColor);

				setBackground(back);
				
				labelView.setVisibility(showText ? VISIBLE : GONE);
				labelView.setText(text);
				labelView.setTextColor(textColor);
				
				if (icon != null) {
					iconView.setImageDrawable(icon);
				}
				
				// Both states map to iconTint, so the icon keeps one color whether enabled or not.
				int[][] disableState =  {{-android.R.attr.state_enabled}, {}};
				tintList = new ColorStateList(disableState, new int[] {iconTint, iconTint});
				AppUtils.tintImage(iconView, tintList);
					
				// A selected chip shows selectedColor and any other shows backgroundColor;
				// setSelected(true) in onTouch moves the chip to the first case.
				int[][] selectedState =  {{android.R.attr.state_selected}, {}};
				ColorStateList tintLayoutList = new ColorStateList(selectedState, new int[] {selectedColor, backgroundColor});
				AppUtils.tintBackground(this, tintLayoutList);
			}
			catch (Exception e)
			{
				AppUtils.logError("Erreur init Chips ", e);
			}
			finally {
				a.recycle();
			}
			
			// This is reached even when attribute reading threw, so touches still work with
			// whatever fields were set.
			setOnTouchListener(this);
		}
		// The handler is bound to the constructing thread's looper, so the delayed runnables in
		// playAnimation run on the thread that built this view.
		handler = new Handler();

	}
	
	/**
	 * If the target has a running animation, this clears it; otherwise it fades the chip out
	 * directly. It does nothing when no target view or animation resource is known.
	 */
	private void cancelAnimation() {
		if (animatedView != null && animationRes != null) {
			if (animatedView.getAnimation() != null) {
				animatedView.clearAnimation();
			}
			else {
				fadeOut();
			}
		}
	}
	
	/**
	 * Fades this chip, not the target, to alpha 0 over 250 ms, then sets it GONE. Nothing in this
	 * class restores alpha or visibility afterwards.
	 */
	private void fadeOut() {
		ViewCompat.animate(this)
		  .alpha(0.0F)
		  .setDuration(250L)
		  .setListener(new ViewPropertyAnimatorListener() {
			
			@Override
			public void onAnimationCancel(View view) {
				
			}
			
			@Override
			public void onAnimationEnd(View view) {
				setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationStart(View view) {
				
			}
		}).start();
	}
	
	// Starts the configured animation on the animated view.
	public void playAnimation() {
		
		// The target is resolved once from the root view by animatedViewId and then cached;
		// setAnimatedView sets it directly instead.
		if (animatedView == null) {
			if (animatedViewId != null) {
				animatedView = getRootView().findViewById(animatedViewId);
			}
		}
		
		if (animatedView != null && animationRes != null) {
			// Needed to avoid animation clipping
			disableClipChildren(animatedView);
			
			// Load animation from resources
			final Animation mAnimation = AnimationUtils
					.loadAnimation(getContext(), animationRes);
			// Attach the listener, used to remove flag animating at the end
			mAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					if (animationListener != null) {
						animationListener.onAnimationStart(animation);
					}
					
					// The target becomes visible only when the animation starts, and is hidden
					// again when it ends.
					animatedView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					if (animationListener != null) {
						animationListener.onAnimationRepeat(animation);
					}
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					// Cleared first, so onTouch stops treating the chip as animating before the
					// listener and the fade run.
					animating = false;
					if (animationListener != null) {
						animationListener.onAnimationEnd(animation);
					}

					animatedView.setVisibility(View.GONE);
					fadeOut();
				}
			});
			// Start the animation on the animated view
			animatedView.startAnimation(mAnimation);
			// onTouch reads this flag to choose between cancelling the animation and starting a
			// new one.
			animating = true;
			
			// Both delays count from this call, not from each other. With 0 and 1000, the target
			// is pressed at once and released one second later. If it is an ImageView, its image
			// switches between the white and grey share icons.
			if (intervalStart != null && intervalEnd != null) {
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						animatedView.setPressed(true);
						if (animatedView instanceof ImageView) {
							((ImageView)animatedView).setImageResource(R.drawable.ic_share_white_24dp);
						}
					}
				}, intervalStart);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						animatedView.setPressed(false);
						if (animatedView instanceof ImageView) {
							((ImageView)animatedView).setImageResource(R.drawable.ic_share_grey600_24dp);
						}
					}
				}, intervalEnd);
			}
		}
	}
	
	/**
	 * Walks up from v, turning off child clipping on v and on each ancestor View so the animation
	 * can draw beyond its parents' bounds. The walk stops without changing a view that has no
	 * parent, and also stops when a parent is not a View.
	 */
	public void disableClipChildren(View v) {
        if(v.getParent()==null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg =(ViewGroup)v;
            vg.setClipChildren(false);
        }

        if(v.getParent() instanceof View) {
            disableClipChildren((View)v.getParent());
        }
    }


	public View getViewAnimated() {
		return animatedView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP acts, but returning true for every event consumes down and move events
		// too, which is why performClick is called by hand.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			v.performClick();

			if (animating) {
				cancelAnimation();
			}
			else {
				setSelected(true);
				playAnimation();
				
				if (hideLabelOnSelect) {
					labelView.setVisibility(GONE);
				}
				
				// setSelected(true) just ran, so this branch applies selectedIcon whenever one is
				// set.
				if (isSelected()) {
					if (selectedIcon != null) {
						iconView.setImageDrawable(selectedIcon);
					}
				}
				else {
					if (icon != null) {
						iconView.setImageDrawable(icon);
					}
				}
				
			}
			// The tint list is applied again because the icon drawable may have just been
			// replaced.
			AppUtils.tintImage(iconView, tintList);
			break;
		}
		return true;
	}
	
	/**
	 * Sets the target and animation directly, which skips the id lookup in playAnimation.
	 */
	public void setAnimatedView(View animatedView, int animationRes) {
		this.animatedView = animatedView;
		this.animationRes = animationRes;
	}
	
	/**
	 * Add a listener to get information about state of animation
	 * 
	 * @param animation
	 *            AnimationListener
	 */
	public void setAnimationListener(Animation.AnimationListener animation) {
		this.animationListener = animation;
	}
	
	// Définit les délais d'appui et de relâchement de la vue animée
	public void setIntervale(int	intervalStart, int	intervalEnd) {
		// Both values are millisecond delays given to postDelayed, each measured from when
		// playAnimation starts the animation.
		this.intervalStart = intervalStart;
		this.intervalEnd = intervalEnd;
	}
	
}

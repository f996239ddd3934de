package com.lorlebex.meterreading;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RegionOverlayView is used to visualize the detected regions.
 * These are visualized using patterns depending on the visualizationMode:
 *
 * None:                Nothing is drawn.
 * Rectangle:           A rectangle matching roughly the bounds of the region.
 * Line:                A horizontal line in the middle of the region.
 * Cross:               A cross with its center in the middle of the region.
 * Bracket:             A U-shaped line along the lower half of the region.
 * Enclosing Brackets:  A pair of [] matching the left and right side of the region.
 * Circle:              A circle with the diameter of the region's smaller side.
 * Pixoculus:           A small square in the center, enclosed by a three-quarter circle
 *                      whose open lower left quadrant is closed by a right-angled corner.
 */
class RegionOverlayView extends View {

	private final String tag = RegionOverlayView.class.getName();

	private List<RegionBox> regionBoxes;
	private Paint borderPaint;
	private Paint textPaint;
	private CountDownTimer settleTimer;
	private VisualizationMode visualizationMode;
	private CameraPreview mapper;
	private float transitionProgress;
	private ValueAnimator transitionAnimator;

	private ValueAnimator pulseAnimator;
	private float pulseCenterX;
	private float pulseCenterY;
	private float pulseRadius;
	private long pulseEndTime = 0;
	private Paint ringPaint;
	private Paint pulseFillPaint;
	private float centerRatioY = 1f / 3f;

	RegionOverlayView(Context context, @ColorInt int borderColor, @ColorInt int textColor, VisualizationMode visualizationMode, @FloatRange(from = 0, to = 1) float centerRatioY) {
		super(context);
		// Starting at 1 draws boxes at their targets before any transition has run.
		transitionProgress = 1.0f;
		initialize(borderColor, textColor, visualizationMode, centerRatioY);
	}

	private void initialize(@ColorInt int borderColor, @ColorInt int textColor, VisualizationMode visualizationMode, float centerRatioY) {
		// Set up a default Paint object for the border
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setDither(true);
		borderPaint.setColor(borderColor);
		// setAlpha after setColor forces half transparency here, but setBorderColor later replaces
		// it with the given color's own alpha.
		borderPaint.setAlpha(128);
		borderPaint.setStrokeWidth(DensityUtils.dpToPx(this, 2f));
		borderPaint.setStyle(Paint.Style.STROKE);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setTextSize(DensityUtils.dpToRoundedPx(this, 12));
		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);

		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setDither(true);
		ringPaint.setColor(Color.WHITE);
		ringPaint.setAlpha(255);
		ringPaint.setStrokeWidth(DensityUtils.dpToPx(this, 1f));
		ringPaint.setStyle(Paint.Style.STROKE);

		pulseFillPaint = new Paint();
		pulseFillPaint.setAntiAlias(true);
		pulseFillPaint.setDither(true);
		pulseFillPaint.setColor(Color.WHITE);
		pulseFillPaint.setAlpha(128);
		pulseFillPaint.setStyle(Paint.Style.FILL);

		// The ring radius shrinks from 50dp to 25dp over 200 ms, while the fill circle in onDraw
		// uses 50dp minus that radius and so grows from 0 to 25dp.
		pulseAnimator = ValueAnimator.ofFloat(DensityUtils.dpToPx(this, 50.0f), DensityUtils.dpToPx(this, 25.0f));
		pulseAnimator.setDuration(200);
		pulseAnimator.setRepeatCount(0);
		pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				pulseRadius = (float)animation.getAnimatedValue();
				invalidate();
			}
		});
		pulseAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				// onDraw keeps the ring visible for one second after this time. Because it starts
				// at 0, nothing is drawn before the first pulse. The redraw after that second
				// takes the ring away.
				pulseEndTime = System.currentTimeMillis();
				postInvalidateDelayed(1000);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
		pulseAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());

		this.visualizationMode = visualizationMode;

		// The used center position varies depending on the design of the custom view.
		this.centerRatioY = centerRatioY;

		// Initialize the animations
		transitionAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
		transitionAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
		transitionAnimator.setDuration(400);
		transitionAnimator.setRepeatCount(0);
		transitionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				transitionProgress = (Float)animation.getAnimatedValue();
				invalidate();
			}
		});

		// The settleTimer triggers the transition to an empty box!
		settleTimer = new CountDownTimer(2500, 2500) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Don't care about frames here...
			}

			@Override
			public void onFinish() {
				// Animate a transition to an empty box
				int cx = getWidth()/2;
				// The box follows the orientation: its width is half the shorter side and its
				// height is 5% of the longer side. Portrait 1080x1920 with centerRatioY 1/3 gives
				// a 540x96 box centered at (540, 640).
				int cy = (int)((float)getHeight() * RegionOverlayView.this.centerRatioY);
				int boxWidth, boxHeight;
				if (getHeight() > getWidth()) {
					boxWidth = (int)((float)getWidth() * 0.5f);
					boxHeight = (int)((float)getHeight() * 0.05f);
				}
				else {
					boxWidth = (int)((float)getHeight() * 0.5f);
					boxHeight = (int)((float)getWidth() * 0.05f);
				}
				final Rect target = new Rect(cx - boxWidth/2, cy - boxHeight/2, cx + boxWidth/2, cy + boxHeight/2);
				for (int i = 0; i < regionBoxes.size(); i ++) {
					// RegionBox.update ignores empty rects, so a view with zero size leaves the
					// boxes where they are.
					regionBoxes.get(i).update(target, 0, "");
				}
				transitionAnimator.start();
			}
		};
	}

	private void layoutBoxes(int boxes) {
		// Avoid doing this at startup, where we do not have a mapper object yet!
		if (mapper == null) return;

		// At least one box always exists, even for zero regions.
		if (boxes == 0) boxes = 1;
		// Create the requested number of boxes.
		if (regionBoxes == null || regionBoxes.size() != boxes) {
			regionBoxes = new ArrayList<>(boxes);
			for (int i = 0; i < boxes; i ++)
				regionBoxes.add(new RegionBox());
		}

		// Center the first box and stack the others below it, 1.5 box heights apart.
		int cx = getWidth()/2;
		int cy = (int)((float)getHeight() * centerRatioY);
		int boxWidth, boxHeight;
		if (getHeight() > getWidth()) {
			boxWidth = (int)((float)getWidth() * 0.5f);
			boxHeight = (int)((float)getHeight() * 0.05f);
		}
		else {
			boxWidth = (int)((float)getHeight() * 0.5f);
			boxHeight = (int)((float)getWidth() * 0.05f);
		}
		for (int i = 0; i < regionBoxes.size(); i ++) {
			// Each further box sits 1.5 box heights lower; with a box height of 96, box 1 is
			// offset by 144 and box 2 by 288.
			int j = i * boxHeight * 3 / 2;
			regionBoxes.get(i).update(new Rect(cx - boxWidth/2, cy - boxHeight/2 + j, cx + boxWidth/2, cy + boxHeight/2 + j), 0, "");
		}
	}


	@Override
	protected Parcelable onSaveInstanceState() {
		Logger.logDebug(tag, "onSaveInstanceState()");
		// Only the paint settings are saved; boxes, mode and pulse state start fresh after
		// restore.
		Parcelable superState = super.onSaveInstanceState();// This is the state of the super class

		// Create a bundle that contains the super state and our own state
		final Bundle bundle = new Bundle();
		bundle.putParcelable("STATE_SUPER", superState);
		bundle.putInt("STATE_BORDER_COLOR", getBorderColor());
		bundle.putFloat("STATE_BORDER_THICKNESS", getBorderThickness());
		bundle.putInt("STATE_TEXT_COLOR", getTextColor());
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Logger.logDebug(tag, "onRestoreInstanceState()");
		// This assumes the state is the Bundle built in onSaveInstanceState.
		final Bundle bundle = (Bundle)state;
		Parcelable superState = bundle.getParcelable("STATE_SUPER");
		super.onRestoreInstanceState(superState);
		setBorderColor(bundle.getInt("STATE_BORDER_COLOR"));
		setBorderThickness(bundle.getFloat("STATE_BORDER_THICKNESS"));
		setTextColor(bundle.getInt("STATE_TEXT_COLOR"));
	}

	void setMapper(CameraPreview mapper) {
		this.mapper = mapper;
	}

	void setMode(VisualizationMode visualizationMode) {
		this.visualizationMode = visualizationMode;
		invalidate();
	}

	void setRegions(@Nullable List<ContentRegion> contentRegions) {
		// Boxes are laid out only when none exist yet, and layoutBoxes does nothing until a mapper
		// is set.
		if (regionBoxes == null || regionBoxes.size() == 0) {
			layoutBoxes(contentRegions == null ? 1 : contentRegions.size());
			invalidate();
		}
		if (contentRegions == null || contentRegions.size() <= 0) return;

		// Regions arriving during a running transition are dropped, but the settle timer below is
		// still restarted.
		if (!transitionAnimator.isRunning()) {
			if (contentRegions.size() == 1) {
				// We have only a single box, so set all to the new location
				final ContentRegion region = contentRegions.get(0);
				for (RegionBox box : regionBoxes)
					box.update(mapper.toViewRect(new Rect((int)(region.x - region.width / 2f), (int)(region.y - region.height / 2f),
							(int)(region.x + region.width / 2), (int)(region.y + region.height / 2))), region.angle, region.value);
			}
			else {
				// Find suitable existing regionBoxes for all new incoming rects and update them accordingly!
				// If we do not have enough yet, add new RegionBoxes - using the 1st as the seed...
				if (regionBoxes.size() < contentRegions.size()) {
					// Added boxes take the first box's target as their own target, so once matched
					// they animate from where that box is heading.
					RegionBox original = regionBoxes.get(0);
					for (int i = regionBoxes.size(); i < contentRegions.size(); i ++) {
						RegionBox box = new RegionBox();
						// We want the new box to align itself with the transition of the other box,
						// so we end up where they are heading - hence use their targetRect as the
						// target for our current rect
						box.update(original.targetRect, original.angle, "");
						regionBoxes.add(box);
					}
				}

				// Now start updating.
				List<RegionBox> workList = new ArrayList<>(regionBoxes);

				for (ContentRegion region : contentRegions) {
					double distance = Double.MAX_VALUE;
					RegionBox current = null;
					Rect viewRect = mapper.toViewRect(new Rect((int)(region.x - region.width / 2f), (int)(region.y - region.height / 2f),
							(int)(region.x + region.width / 2), (int)(region.y + region.height / 2)));
					for (RegionBox box : workList) {
						double d = box.distanceTo(viewRect);
						if (d < distance) {
							current = box;
							distance = d;
						}
					}

					if (current != null) {
						current.update(viewRect, region.angle, region.value);
						workList.remove(current);
					}
				}
			}
			// Restarting from 0 moves every box from its startRect to its new targetRect.
			transitionAnimator.start();
		}

		// Restart the settle timer, which moves the boxes back to their default position when it runs out
		settleTimer.cancel();
		settleTimer.start();
	}

	void setBorderColor(@ColorInt int borderColor) {
		borderPaint.setColor(borderColor);
		invalidate();
	}

	@ColorInt
	int getBorderColor() {
		return borderPaint.getColor();
	}

	void setBorderThickness(float thickness) {
		borderPaint.setStrokeWidth(thickness);
		invalidate();
	}

	float getBorderThickness() {
		return borderPaint.getStrokeWidth();
	}

	@ColorInt
	int getTextColor() {
		return textPaint.getColor();
	}

	void setTextColor(@ColorInt int color) {
		textPaint.setColor(color);
		invalidate();
	}

	void startPulse(float x, float y) {
		this.pulseCenterX = x;
		this.pulseCenterY = y;
		pulseAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();

		if (regionBoxes != null) {
			// Draw each rectangle on the canvas
			for (RegionBox box : regionBoxes) {
				box.draw(canvas, borderPaint, visualizationMode, transitionProgress, textPaint);
				// drawText uses y as the baseline, so the value appears just above the box's top
				// edge.
				if (mapper.isDebugOverlayVisible())
					canvas.drawText(box.value, box.currentRect.left, box.currentRect.top, textPaint);
			}
		}
		// Draw the pulse circle while the pulse animation runs and for a second after it ended
		if (pulseAnimator.isRunning() || (System.currentTimeMillis() - pulseEndTime) < 1000) {
			canvas.drawCircle(pulseCenterX, pulseCenterY, pulseRadius, ringPaint);
			if (pulseAnimator.isRunning())
				canvas.drawCircle(pulseCenterX, pulseCenterY, DensityUtils.dpToPx(this, 50) - pulseRadius, pulseFillPaint);
		}
		canvas.restore();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A settle timer cancelled at detach runs again, so boxes left from before still settle.
		if (regionBoxes != null)
			settleTimer.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Stops update callbacks from invalidating a detached view, and the settle timer from
		// restarting the transition on it.
		pulseAnimator.cancel();
		transitionAnimator.cancel();
		settleTimer.cancel();
	}

	private static class RegionBox {
		private Rect targetRect;
		private Rect startRect;
		private float startAngle;
		private Rect currentRect;
		private float angle;
		private String value;

		RegionBox() {
			targetRect = new Rect();
			startRect = new Rect();
			startAngle = 0;
			currentRect = new Rect();
			angle = 0;
			value = "";
		}

		/**
		 * Euclidean distance over the four edges, measured to the target rather than the drawn
		 * position. Shifting a rect 3 right and 4 down gives sqrt(9+16+9+16) ≈ 7.07.
		 */
		double distanceTo(Rect rect) {
			return Math.sqrt(Math.pow(rect.left - targetRect.left, 2) + Math.pow(rect.top - targetRect.top, 2) +
					Math.pow(rect.right - targetRect.right, 2) + Math.pow(rect.bottom - targetRect.bottom, 2));
		}

		void update(Rect rect, float angle, String value) {
			if (rect.isEmpty()) return;
			// The next animation starts from the previous target, not from the currently drawn
			// rect.
			startRect.set(targetRect);
			startAngle = this.angle;
			targetRect.set(rect);
			this.angle = angle;
			this.value = value;
		}

		private void interpolateRect(double interpolator) {
			// Linear per edge: start left 0, target 100, interpolator 0.25 gives left 25.
			currentRect.left = (int)Math.round((double)startRect.left + interpolator * ((double)targetRect.left - (double)startRect.left));
			currentRect.top = (int)Math.round((double)startRect.top + interpolator * ((double)targetRect.top - (double)startRect.top));
			currentRect.right = (int)Math.round((double)startRect.right + interpolator * ((double)targetRect.right - (double)startRect.right));
			currentRect.bottom = (int)Math.round((double)startRect.bottom + interpolator * ((double)targetRect.bottom - (double)startRect.bottom));
		}

		private float interpolateAngle(double interpolator) {
			// Linear in degrees: 10 to 30 at 0.5 gives 20.
			return (float)((double)startAngle + interpolator * (double)(angle - startAngle));
		}

		void draw(Canvas canvas, Paint paint, VisualizationMode visualizationMode, double interpolator, Paint textPaint) {
			if (visualizationMode == VisualizationMode.None)
				return;
			// First we need to calculate the currentRect - the transitional position of the box on the canvas!
			canvas.save();

			interpolateRect(interpolator);
			// Rotation is about the interpolated center; the save/restore pair keeps it from
			// affecting other boxes.
			canvas.rotate(interpolateAngle(interpolator), currentRect.centerX(), currentRect.centerY());

			if (visualizationMode == VisualizationMode.Rectangle) {
				canvas.drawRect(currentRect, paint);
			}
			else if (visualizationMode == VisualizationMode.Line) {
				canvas.drawLine(currentRect.left, currentRect.centerY(), currentRect.right, currentRect.centerY(), paint);
			}
			else if (visualizationMode == VisualizationMode.Cross) {
				int centerX = currentRect.centerX(), centerY = currentRect.centerY();
				int halfSize = Math.min(currentRect.width(), currentRect.height()) / 2;
				canvas.drawLine(centerX, (centerY - halfSize), centerX, (centerY + halfSize), paint);
				canvas.drawLine(centerX - halfSize, centerY, centerX + halfSize, centerY, paint);
			}
			else if (visualizationMode == VisualizationMode.Bracket) {
				// Half the stroke width extends the bottom line so it covers the corners where it
				// meets the vertical lines.
				int centerY = currentRect.centerY(), stroke = (int)paint.getStrokeWidth() / 2;
				canvas.drawLine(currentRect.left, centerY, currentRect.left, currentRect.bottom, paint);
				canvas.drawLine(currentRect.left - stroke, currentRect.bottom, currentRect.right + stroke, currentRect.bottom, paint);
				canvas.drawLine(currentRect.right, currentRect.bottom, currentRect.right, centerY, paint);
			}
			else if (visualizationMode == VisualizationMode.EnclosingBrackets) {
				// Each bracket arm is 20% of the box height long.
				int brackedWidth = (int)(currentRect.height() * 0.2f), stroke = (int)paint.getStrokeWidth() / 2;
				canvas.drawLine(currentRect.left, currentRect.top, currentRect.left, currentRect.bottom, paint);
				canvas.drawLine(currentRect.left - stroke, currentRect.top, currentRect.left + brackedWidth, currentRect.top, paint);
				canvas.drawLine(currentRect.left - stroke, currentRect.bottom, currentRect.left + brackedWidth, currentRect.bottom, paint);
				canvas.drawLine(currentRect.right, currentRect.top, currentRect.right, currentRect.bottom, paint);
				canvas.drawLine(currentRect.right - brackedWidth, currentRect.top, currentRect.right + stroke, currentRect.top, paint);
				canvas.drawLine(currentRect.right - brackedWidth, currentRect.bottom, currentRect.right + stroke, currentRect.bottom, paint);
			}
			else if (visualizationMode == VisualizationMode.Circle) {
				canvas.drawCircle(currentRect.centerX(), currentRect.centerY(),
						Math.min(currentRect.width(),currentRect.height()) / 2, paint);
			}
			else if (visualizationMode == VisualizationMode.Pixoculus) {
				int centerX = currentRect.centerX(), centerY = currentRect.centerY();
				int stroke = (int)paint.getStrokeWidth() / 2;
				int radius = Math.min(currentRect.width(), currentRect.height()) / 2;

				// The center square's half side is 15% of the radius.
				int rectSize = (int)((double)radius * 0.15);
				canvas.drawRect(new Rect(centerX - rectSize, centerY - rectSize, centerX + rectSize, centerY + rectSize), paint);

				// The arc runs clockwise from the left through the top and right to the bottom,
				// leaving the lower left quadrant open. These two lines close it with a corner at
				// (centerX - radius, centerY + radius), and the extra stroke fills that corner.
				canvas.drawLine(centerX - radius, centerY + radius + stroke, centerX - radius, centerY, paint);
				canvas.drawLine(centerX - radius, centerY + radius, centerX, centerY + radius, paint);
				canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), -180, 270, false, paint);
			}
			canvas.restore();
		}
	}
}

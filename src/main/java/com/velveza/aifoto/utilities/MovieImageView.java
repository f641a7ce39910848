/*
 * setMovie resets the start time and switches to a software layer. Each onDraw then picks the
 * frame from elapsed uptime and invalidates again, so the view keeps redrawing while a movie is
 * set. Without a movie of positive size it draws as a plain ImageView.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that plays an animated GIF decoded as a Movie, scaled to fit the view
 */
public class MovieImageView extends ImageView {
	private Movie mMovie;
	private long mMovieStart;

	public MovieImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovie(Movie movie) {
		mMovie = movie;
		mMovieStart = 0;
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) mMovieStart = now;
		int duration = mMovie.duration();
		// Loops the animation. Example: with a 1000ms duration, 2500ms elapsed shows time 500. A
		// zero duration stays on the first frame.
		mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
		// Shrinks the movie to fit the view but never enlarges it beyond its own size.
		float scale = Math.min(1f, Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height()));
		canvas.save();
		canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		invalidate();
	}
}

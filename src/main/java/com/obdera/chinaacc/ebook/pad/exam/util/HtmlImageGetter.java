/*
 * Shows an HTML string in a TextView, loading its images from a local cache and making each image
 * tappable. Html.fromHtml calls getDrawable for every image source. A cached file is scaled by
 * getSuitableSize and returned; otherwise a placeholder is returned and an ImageDownloadTask saves
 * the image to the cache. A successful download calls showHtml again, which re-parses the HTML so
 * the cached file replaces the placeholder. makeImagesClickable lays a ClickableSpan over each
 * image that opens ImageZoomAct with the cached path.
 */
package com.obdera.chinaacc.ebook.pad.exam.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.app.util.ImageZoomAct;
import com.obdera.frame.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlImageGetter implements Html.ImageGetter {

	public HtmlImageGetter(Context context, TextView textView, String html) {
		super();
		this.context = context;
		this.textView = textView;
		this.html = html;
	}

	private Context context;
	private TextView textView;
	private String html;
	private ArrayList<String> imagePaths;

	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable = null;
		Logger.debug("MyImageGetter", source);
		// The cache file name is the MD5 hex of the source plus the text after its last dot, so
		// "img/b.png" gives "<cache dir>/<md5>.png". A source with no dot uses the whole source as
		// its extension.
		String sdcard = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context).getAbsolutePath();
		String fileName = Md5Util.md5Hex(source);
		String imageExt = source.split("\\.")[source.split("\\.").length - 1];
		String localPath = sdcard + "/" + fileName + "." + imageExt;
		if (null == imagePaths) {
			imagePaths = new ArrayList<String>();
		}
		imagePaths.add(localPath);

		File localFile = new File(localPath);
		// A file that exists but fails to decode falls through to the placeholder and is
		// downloaded again.
		if (localFile.exists()) {
			// 如果本地图片存在，则直接显示
			Drawable localDrawable = Drawable.createFromPath(localPath);
			if (localDrawable != null) {
				int w = localDrawable.getIntrinsicWidth();
				int h = localDrawable.getIntrinsicHeight();
				int[] suitableWH = getSuitableSize(w, h);
				localDrawable.setBounds(0, 0, suitableWH[0], suitableWH[1]);// 调整图片大小
				return localDrawable;
			}
		}
		// 本地图片不存在或无法解码时，先显示默认图并去下载
		drawable = context.getResources().getDrawable(R.drawable.icon_search_logo);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		// The download runs in the background, so getDrawable returns the placeholder at once.
		// download reads params[0] as the target file and params[1] as the URL, so this order is
		// fixed.
		new ImageDownloadTask()
				.execute(new String[] { localPath, source });
		return drawable;
	}

	/**
	 * 在TextView中显示html，图片可点击放大；未缓存的图片下载后再次调用
	 */
	public void showHtml() {
		Spanned spanned = Html.fromHtml(html, this, null);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(makeImagesClickable(spanned),
				TextView.BufferType.SPANNABLE);
	}

	/**
	 * 给所有图片加ClickableSpan, 点击跳转到图片浏览
	 * 
	 * @param spanned
	 */
	private SpannableStringBuilder makeImagesClickable(Spanned spanned) {
		// The cast relies on Html.fromHtml returning a SpannableStringBuilder. Each clickable span
		// covers the same range as its image span.
		SpannableStringBuilder spannable = (SpannableStringBuilder) spanned;
		ImageSpan[] imageSpans = spanned.getSpans(0, spanned.length(),
				ImageSpan.class);
		for (int i = 0; i < imageSpans.length; i++) {
			final ImageSpan imageSpan = imageSpans[i];
			final int start = spanned.getSpanStart(imageSpan);
			int end = spanned.getSpanEnd(imageSpan);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(context, ImageZoomAct.class);
					intent.putExtra("path", getLocalPath(imageSpan.getSource()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					context.startActivity(intent);
				}
			};
			spannable.setSpan(clickableSpan, start, end, 0);
		}
		return spannable;
	}

	/**
	 * This must build the same name as getDrawable, so the zoom view receives the file that the
	 * download wrote.
	 */
	private String getLocalPath(String source) {
		String sdcard = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context).getAbsolutePath();
		String fileName = Md5Util.md5Hex(source);
		String imageExt = source.split("\\.")[source.split("\\.").length - 1];
		return sdcard + "/" + fileName + "." + imageExt;
	}

	private class ImageDownloadTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * This stays false unless the whole body was copied to the file, and it is the value
		 * returned on every failure path.
		 */
		private boolean success;

		@Override
		protected Boolean doInBackground(String... params) {
			return download(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onResult(result);
		}

		protected Boolean download(String... params) {
			String localPath = params[0];
			String imagePath = params[1];
			InputStream is = null;
			try {
				HttpGet httpRequest = new HttpGet(imagePath);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return false;
				}
				HttpEntity entity = response.getEntity();
				// BufferedHttpEntity reads the whole response body into memory before it is
				// written out. A non-200 status returns false without creating the file.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				is = bufHttpEntity.getContent();
			} catch (Exception e) {
				try {
					if (is != null)
						is.close();
				} catch (Exception e1) {
					this.success = false;
				}
			}

			if (is == null) {
				return this.success;
			}
			FileOutputStream fos = null;
			try {
				File file = new File(localPath);
				String dirPath = file.getParent();
				File dirFile = new File(dirPath);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				// Missing parent directories are created first, and the body is then copied in 4
				// KB chunks.
				file.createNewFile();
				fos = new FileOutputStream(file);
				byte[] data = new byte[1024 * 4];
				int len;
				while ((len = is.read(data)) != -1) {
					fos.write(data, 0, len);
				}
				fos.flush();
				this.success = true;

			} catch (Exception e) {
				this.success = false;
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (Exception e) {
					this.success = false;
				}
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			return this.success;
		}

		protected void onResult(Boolean result) {
			super.onPostExecute(result);
			// Only a successful download triggers a redraw; a failure leaves the placeholder in
			// place.
			if (!result)
				return;
			// 刷新显示
			if (textView != null) {
				showHtml();
			}
		}

	}

	/**
	 * Returns a display width and height for a w by h image. sw and sh are half the screen size,
	 * and minSize is a third of the screen width. An image under half the screen with a side at or
	 * below minSize is enlarged by the smaller of the rounded ratios minSize/w and minSize/h. For
	 * example, on a 1200x800 screen a 100x80 image gives ratios 4 and 5, so it is shown at
	 * 400x320.
	 */
	private int[] getSuitableSize(int w, int h) {
		Logger.debug("getSuitableSize","w.h = "+w+"."+h);
		int[] screenWH = DisplayUtils.getScreenSize(context);
		int sw = screenWH[0] / 2;
		int sh = screenWH[1] / 2;
		int[] suit = new int[2];
		
		int minSize = screenWH[0] / 3;
		if (w < sw && h < sh) {
			if (w > minSize && h > minSize) {
				suit[0] = w;
				suit[1] = h;
			} else {
				double scalex = Math.round((float)minSize / (float)w);
				double scaley = Math.round((float)minSize / (float)h);
				// A ratio rounds to 0 only when its side is more than twice minSize, and the size
				// is then kept as is.
				if (scalex == 0 || scaley == 0) {
					suit[0] = w;
					suit[1] = h;
				} else if (scalex > scaley) {
					suit[0] = (int) (w * scaley);
					suit[1] = (int) (h * scaley);
				} else {
					suit[0] = (int) (w * scalex);
					suit[1] = (int) (h * scalex);
				}
			}
		} else if (w >= sw) {
			// w / sw is integer division, so scale is a whole number of at least 1. For example,
			// 1500x900 with sw 600 gives scale 2 and a size of 600x450.
			double scale = w / sw > 1 ? w / sw : 1;
			suit[0] = sw;
			suit[1] = (int) (h / scale);
		} else if (h >= sh) {
			double scale = h / sh > 1 ? h / sh : 1;
			suit[0] = (int) (w / scale);
			suit[1] = sh;
		}

		Logger.debug("getSuitableSize","suitable.w.h = "+suit[0]+"."+suit[1]);
		return suit;
	}

}

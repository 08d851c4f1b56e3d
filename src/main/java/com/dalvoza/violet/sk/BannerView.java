/*
 * Implements a banner panel that a news button slides in and out. A background thread fetches an
 * XML list from a banner server, takes an image URL from it, and decodes that image into a bitmap,
 * which is handed to the UI thread through a Handler. Touches on the news button's hit area start
 * a 400 ms TranslateAnimation that shifts the whole view by the banner height. When the animation
 * ends, the listener sets the visibility of the banner, frame and buttons. The fields position,
 * animationDelta and isAniFinished are shared between the touch and animation listeners, and they
 * keep one slide running at a time.
 */
package com.dalvoza.violet.sk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvoza.violet.twigb.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BannerView extends RelativeLayout {

	Button btn_news;
	ImageView btn_up;
	ImageView img_banner, img_frame;
	/**
	 * Only written to the log by reLoad.
	 */
	int button_pos = 0;
	Bitmap bannerBitmap = null;
	/**
	 * Created as a field initializer, so it binds to the looper of the thread that constructs the
	 * view; setImageView posts through it.
	 */
	Handler handler = new Handler();
	int position = 0; // 0: banner shown
	private int animationDelta = 0; // scroll distance, set to the banner height on first touch
	Animation transAni;
	BannerView self = this;
	/**
	 * Cleared when an animation starts and set again when it ends; the touch listener ignores
	 * presses while it is false.
	 */
	boolean isAniFinished = true;
	boolean isFirstTouch = true;

	public BannerView(Context context) {
		super(context);
		init();
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/*
	 * Inflates the banner layout and looks up its views.
	 */
	public void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Attaches the inflated banner layout directly to this view (attachToRoot true), so the
		// findViewById calls below find its children.
		inflater.inflate(R.layout.banner, this, true);

		btn_news = findViewById(R.id.btn_news);
		btn_news.setVisibility(View.INVISIBLE);
		btn_up = findViewById(R.id.btn_up);
		btn_up.setVisibility(View.VISIBLE);

		img_banner = findViewById(R.id.wv_banner);
		img_frame = findViewById(R.id.img_frame);
		img_banner.setVisibility(View.INVISIBLE);
		img_frame.setVisibility(View.INVISIBLE);

		btn_news.setClickable(false);
		self.setOnTouchListener(bannerTouchListener);

		// Starts the image download at construction, so the bitmap may arrive before or after the
		// view is laid out.
		setBannerImage();
	}

	/*
	 * Animation for scrolling the banner
	 */
	public void doBannerAnimation() {
		// Fill-after keeps the translated position once the 400 ms run ends, until onAnimationEnd
		// clears the animation.
		transAni.setFillAfter(true);
		transAni.setFillEnabled(true);
		transAni.setDuration(400);
		transAni.setAnimationListener(aniListener);
		
		this.setAnimation(transAni);
		transAni.start();

		invalidate();

		Log.v("main", "Go Animation Banner");
	}
	/*
	 * Animation listener
	 */
	Animation.AnimationListener aniListener = new Animation.AnimationListener() {

		private boolean ended = false;

		public void onAnimationStart(Animation animation) {
			isAniFinished = false;
			ended = false;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// The isAniFinished check makes the visibility update run once per started animation.
			// Afterwards position 0 shows the banner and news button, and any other value shows
			// only the up button.
			if (isAniFinished == false) {
				isAniFinished = true;
				
				self.clearAnimation();
				self.invalidate();
				
				if (position != 0) {
					img_banner.setVisibility(View.INVISIBLE);
					img_frame.setVisibility(View.INVISIBLE);
					btn_news.setVisibility(View.INVISIBLE);
					btn_up.setVisibility(View.VISIBLE);
					Log.e("onAnimationEnd", " INVISIBLE : " + position);
				} else {
					img_banner.setVisibility(View.VISIBLE);
					img_frame.setVisibility(View.VISIBLE);
					btn_news.setVisibility(View.VISIBLE);
					btn_up.setVisibility(View.INVISIBLE);
					Log.e("onAnimationEnd", " VISIBLE : " + position);
				}
												
			}
		}
	};
	
	/*
	 * Touch listener: toggles the banner when the news button is hit
	 */
	OnTouchListener bannerTouchListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && isAniFinished) {
				int touch_x = (int) event.getX();
				int touch_y = (int) event.getY();

				// Measured lazily, because the banner height is 0 before layout. If the height is
				// still 0, the delta stays 0 and is measured again on the next touch. On a
				// measured height of, say, 120, position also becomes 120, which counts as the
				// shifted-away state.
				if (animationDelta == 0) {
					animationDelta = getHeightBanner();
					position = animationDelta;
				}
				
				Rect btnRect = new Rect();
				btn_news.getHitRect(btnRect);

				// Moves the button's layout rect by the current offset: with position 120, a rect
				// from 10 to 50 is tested at 130 to 170.
				btnRect.top += position;
				btnRect.bottom += position;

				Log.v("BANNER", "HIT RECT : " + btnRect.top + "BOT : " + btnRect.bottom);
				
				Log.v("BANNER", "XY : " + touch_x + " : " + touch_y);
				
				if (btnRect.contains(touch_x, touch_y)) {
					img_banner.setVisibility(View.VISIBLE);
					img_frame.setVisibility(View.VISIBLE);
					btn_news.setVisibility(View.VISIBLE);
					btn_up.setVisibility(View.INVISIBLE);
					
					// Toggles between 0 and animationDelta. At 0 the view animates from 0 to 120
					// and position becomes 120; otherwise it animates from 120 to 0 and position
					// returns to 0.
					if (position == 0) {
						btn_news.setBackgroundResource(R.drawable.news_up);
						transAni = new TranslateAnimation(0, 0, position, position + animationDelta);
						position += animationDelta;
					} else {
						btn_news.setBackgroundResource(R.drawable.news_down);
						transAni = new TranslateAnimation(0, 0, position, position - animationDelta);
						position -= animationDelta; 
					}

					doBannerAnimation();
				}
			}
			// Returns false so the view's own touch handling still runs. As a result, later events
			// of the same gesture may not reach this listener, which only uses ACTION_DOWN.
			return false;
		}
	};
	
	/*
	 * Reload the image of Banner
	 */
	public void reLoad() {
		Log.d("BANNER", "reLoad : " + button_pos);
		// Starts a new download thread on each call; earlier threads are not stopped, so the last
		// bitmap to finish is the one shown.
		setBannerImage();
	}
	
	/*
	 * Set the banner bitmap on the UI thread
	 */
	public void setImageView() {
		// The download thread calls this, and posting moves the setImageBitmap call onto the
		// handler's thread.
		handler.post(new Runnable() {

			public void run() {
				img_banner.setImageBitmap(bannerBitmap);
			}
		});
	}
	
	/*
	 * Load the banner image from the banner server.
	 */
	public void setBannerImage() {
		Thread bannerNetwork = new Thread() {
			@Override
			public void run() {
				try {

					// The server address can be overridden with the system property banner.url;
					// the query adds GID and BT, with BT fixed at "0".
					String BANNER_URL = System.getProperty("banner.url", "http://203.0.113.10:6565/GameBanner/list.do");
					String BANNER_GID = "YOUR_GAME_ID";
					String BANNER_TYPE = "0";

					String urlString = BANNER_URL + "?GID=" + BANNER_GID + "&BT=" + BANNER_TYPE;
					
					String bannerUrl = null;

					URL url = new URL(urlString);
					HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
					int responseCode = httpConnection.getResponseCode();

					// Only a 200 response is parsed; any other code leaves bannerUrl null, so no
					// image request is made.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = httpConnection.getInputStream();
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(in);
						Element root = doc.getDocumentElement();

						NodeList bannerInfos = root.getElementsByTagName("BANNER_INFO");
						int length = bannerInfos.getLength();
						
						Log.d("xml-length", ":" + length);
						
						if (bannerInfos != null && length > 0) {

							for (int i = 0; i < length; i++) {
								Element bannerInfo = (Element) bannerInfos.item(i);

								// the last BANNER_INFO's IMGURL text wins; an entry without one is skipped
								Node node = bannerInfo.getElementsByTagName("IMGURL").item(0);
								if (node == null || (node = node.getFirstChild()) == null)
									continue;
								bannerUrl = node.getNodeValue();
								
								Log.d("NODE", node.getNodeValue());
							}
						}
					}
					httpConnection.disconnect();

					if (bannerUrl != null) {
						url = new URL(bannerUrl);
						HttpURLConnection imgConn = (HttpURLConnection) url.openConnection();
						imgConn.setDoInput(true);
						imgConn.connect();
						InputStream is = imgConn.getInputStream();
	
						// decodeStream yields null for data it cannot decode, and in that case the
						// current image is left unchanged.
						bannerBitmap = BitmapFactory.decodeStream(is);
						
						if (bannerBitmap != null)
							setImageView();
	
						imgConn.disconnect();
					}
				} catch (IOException e) {
					// Each checked failure is printed and the thread ends without retrying; the
					// banner keeps whatever bitmap it had.
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			}
		};
		bannerNetwork.start();
	}
	
	/*
	 * Getter(Banner Position)
	 */
	public int getBannerPos() {
		return position;
	}
	
	/*
	 * Getter(Height of a new Icon)
	 */
	public int getHeightNewIcon() {
		// Returns 0 if called before the button has been laid out.
		int h = btn_news.getHeight();
		Log.d("Banner", "Height icon : " + h);
		return h;
	}
	
	/*
	 * Getter(Height of a Banner view)
	 */
	public int getHeightBanner() {
		int h = img_banner.getHeight();
		Log.d("Banner", "Height image : " + h);
		return h;
	}
}

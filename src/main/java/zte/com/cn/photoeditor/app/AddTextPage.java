/*
 * Runs a page where the user types text, optionally wraps it in a speech bubble, colours and
 * places it over the current photo, and then draws it into the saved result. onCreate opens the
 * text dialog at once and builds themed bars, the bubble list and the colour controls. Confirming
 * with OK puts the text into AddTextView and applies any bubble chosen before text existed, which
 * is held in mPrepareBubble. Colour reaches the text from the fixed picker, the custom swatch or
 * ColorPickerDialog. getResultBitmap maps the view's centre, rotation and zoom from display space
 * to photo pixels.
 */
package zte.com.cn.photoeditor.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.ui.AddTextView;
import zte.com.cn.photoeditor.ui.ColorDisplayView;
import zte.com.cn.photoeditor.ui.ColorPickerDialog;
import zte.com.cn.photoeditor.ui.FixColorPickerView;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.ui.ZteResourcesAdapter;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.Bubble;
import zte.com.cn.photoeditor.utils.BubbleParser;
import zte.com.cn.photoeditor.utils.Utils;

public class AddTextPage extends ActivityState implements View.OnClickListener {
	private ZteDisplayView mDisplay;
	private AddTextView mAddTextView;

	private ColorDisplayView mCustomColorView;
	private Dialog mTextDialog;
	private Dialog mColorPickerDialog;
	private View mTextBtn;
	private String mEditedText = null;

	private HorizontalListView mBubbleView;
	/**
	 * Asset path of a bubble picked while no text existed; OK applies and clears it, while the
	 * Cancel button or cancelling with no text clears it.
	 */
	private String mPrepareBubble;
	private FixColorPickerView mColorPicker;

	@Override
	protected void onCreate(Bundle data, Bundle storedState) {
		super.onCreate(data, storedState);

		// The text dialog is built once and reused; every place that shows it does the same null
		// check first.
		if (mTextDialog == null) {
			createTextDialog();
		}
		// The page starts by asking for text, because bubbles and most colour buttons need text to
		// act on.
		mTextDialog.show();

		int menubarHeight = mActivity.getResources().getDimensionPixelSize(
				R.dimen.menubar_height);
		// The menu bar slides up from its own height into place over 200 ms, and its 200 ms start
		// offset lets the tab slide, also 200 ms, finish first.
		Animation menuTrans = new TranslateAnimation(0, 0, menubarHeight, 0);
		menuTrans.setDuration(200);
		menuTrans.setStartOffset(200);

		int firtTabHeight =  mActivity.getResources().getDimensionPixelSize(
				R.dimen.firstlevel_tab_height);
		Animation firtTabTrans = new TranslateAnimation(0, 0, firtTabHeight, 0);
		firtTabTrans.setDuration(200);
		
		// The ZTE light theme picks the green layouts here; the bubble items and the text dialog
		// make the same check.
		int curTheme = Utils.getCurrentThemeProperties(mActivity.getResources());
		if(curTheme == Utils.getField_Theme_ZTE_Light()) {
			setActionBar(R.layout.actionbar_filter_green);
		} else {
			setActionBar(R.layout.actionbar_filter);
		}
		setActionBarTitle(R.string.addtext);
		// show page
		setContentView(R.layout.page_addtext);
		setFirstTabBar(R.layout.firstlevel_tab_addtext, firtTabTrans);
		setMenuBar(R.layout.menu_addtext, menuTrans);

		mDisplay = (ZteDisplayView) mActivity.findViewById(R.id.display);
		// This is the same history photo that getResultBitmap later draws the text onto.
		mDisplay.setDisplayBitmap(mActivity.getApp().getHistory()
				.getCurrentDisplayedPhoto());
		mAddTextView = (AddTextView) mActivity.findViewById(R.id.addtext_view);

		// The text view is given the display's photo bounds as a new RectF, so the text is placed
		// relative to where the photo is drawn.
		RectF bounds = new RectF(mDisplay.getPhotoBounds());
		mAddTextView.setPhotoBounds(bounds);
		mAddTextView.setRequestInputListener(mRequestInputListener);

		mTextBtn = mActivity.findViewById(R.id.text_btn);
		mTextBtn.setOnClickListener(this);

		// Index 0 is a placeholder entry rather than an asset path; entries 1 to 6 are asset files
		// and must stay index-aligned with thumbIds below.
		String[] sources = new String[7];
		sources[0] = "nonebubble";
		sources[1] = "bubble/bubble_01.zb";
		sources[2] = "bubble/bubble_02.zb";
		sources[3] = "bubble/bubble_03.zb";
		sources[4] = "bubble/bubble_04.zb";
		sources[5] = "bubble/bubble_05.zb";
		sources[6] = "bubble/bubble_06.zb";

		int[] thumbIds = { R.drawable.bubble_00, R.drawable.bubble_01,
				R.drawable.bubble_02, R.drawable.bubble_03, R.drawable.bubble_04,
				R.drawable.bubble_05, R.drawable.bubble_06 };

		// sources and thumbIds are parallel arrays, so item positions in the list match both.
		ZteResourcesAdapter bubbleAdapter = new ZteResourcesAdapter(mActivity, sources,
				thumbIds);
		
		if(curTheme == Utils.getField_Theme_ZTE_Light()) {
			bubbleAdapter.setLayout(R.layout.list_item_addtext_green);
		} else {
			bubbleAdapter.setLayout(R.layout.list_item_addtext);
		}
		mBubbleView = (HorizontalListView) mActivity.findViewById(R.id.bubbles);
		mBubbleView.setAdapter(bubbleAdapter);
		mBubbleView.setOnItemClickListener(mBubbleSelectListener);
		mBubbleView.enableSelect();
		bubbleAdapter.notifyDataSetChanged();

		mColorPicker = (FixColorPickerView) mActivity.findViewById(R.id.fix_color_selector);
		mColorPicker.setOnColorChangeListener(mFixColorChangeListener);
		mCustomColorView = (ColorDisplayView) mActivity
				.findViewById(R.id.custom_color_view);
		mCustomColorView.setOnClickListener(this);
		mActivity.findViewById(R.id.custom_color_selector).setOnClickListener(this);
	}

	private AdapterView.OnItemClickListener mBubbleSelectListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			shortVibrate();
			ZteResourcesAdapter adapter = (ZteResourcesAdapter) parent
					.getAdapter();
			String url = (String) adapter.getItem(position);
			// With no text yet, the bubble is not parsed now: its path is kept and the text dialog
			// opens, and OK applies it after setting the text.
			if (TextUtils.isEmpty(mAddTextView.getAddedText())) {
				mPrepareBubble = null;
				if (mTextDialog == null) {
					createTextDialog();
				}
				mTextDialog.show();
				mPrepareBubble = url;
			} else {
				// With text present, the bubble is parsed and applied at once.
				Bubble bubble = BubbleParser.parse(mActivity, url);
				mAddTextView.setBubble(bubble);
			}
		}
	};

	private AddTextView.OnRequestInputListener mRequestInputListener = new AddTextView.OnRequestInputListener() {
		@Override
		public void onRequest() {
			if (mTextDialog == null) {
				createTextDialog();
			}
			mTextDialog.show();
		}
	};

	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (TextUtils.isEmpty(mAddTextView.getAddedText())) {
				Toast.makeText(mActivity, R.string.addtext_alert, Toast.LENGTH_SHORT).show();
				mPrepareBubble = null;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pick_cancel:
			// dismiss() does not fire mCancelListener, so this path drops the bubble without the
			// warning toast.
			mPrepareBubble = null;
			mTextDialog.dismiss();
			break;
		case R.id.pick_ok:
			EditText et = (EditText) mTextDialog.findViewById(R.id.input);
			String text = et.getText().toString();
			// Empty input leaves the dialog open and changes nothing. The text is set before the
			// bubble so the bubble wraps the new text.
			if (!TextUtils.isEmpty(text)) {
				// mEditedText holds the last non-empty text confirmed with OK; the colour buttons
				// check it rather than the view's text.
				mEditedText = text;
				mTextDialog.dismiss();
				mAddTextView.setText(text);

				if (mPrepareBubble != null) {
					Bubble bubble = BubbleParser.parse(mActivity, mPrepareBubble);
					mAddTextView.setBubble(bubble);
					mPrepareBubble = null;
				}
			}
			break;
		case R.id.text_btn:
			if (mTextDialog == null) {
				createTextDialog();
			}
			mTextDialog.show();
			break;
			
		case R.id.custom_color_view:
			if (TextUtils.isEmpty(mEditedText)) {
				Toast.makeText(mActivity, R.string.addtext_alert, Toast.LENGTH_SHORT).show();
			} else {
				// The swatch holds the last colour chosen in ColorPickerDialog, so a tap reapplies
				// it.
				int color = mCustomColorView.getColor();
				mAddTextView.setColor(color);
			} 
			break;
			
		case R.id.custom_color_selector:
			if (TextUtils.isEmpty(mEditedText)) {
				Toast.makeText(mActivity, R.string.addtext_alert, Toast.LENGTH_SHORT).show();
			} else {
				if(mColorPickerDialog ==null) {
				createColorPickerDialog();
			   }
			   // The same button toggles the colour dialog; dismiss takes its window away and
			   // keeps the dialog instance for reuse.
			   if(mColorPickerDialog.isShowing()){
				   mColorPickerDialog.dismiss();
			   } else {
				   mColorPickerDialog.show();
			   }
			} 
			break;
		}
	}
	
	private FixColorPickerView.OnColorChangeListener mFixColorChangeListener = new FixColorPickerView.OnColorChangeListener() {
		@Override
		public void onColorChange(int color, boolean end) {
			// Every change is applied, whether end is true or not, and unlike the two colour
			// buttons there is no check for confirmed text.
			mAddTextView.setColor(color);
		}
	};

	@Override
	protected Bitmap getResultBitmap() {
		Bitmap textBitmap = mAddTextView.getTextBitmap();
		// A null text bitmap gives a null result.
		if (textBitmap == null) {
			return null;
		}

		Bitmap photo = mActivity.getApp().getHistory()
				.getCurrentDisplayedPhoto();
		// The text is drawn onto the bitmap that BitmapUtils.createBitmap builds from the current
		// photo, and that bitmap is returned.
		Bitmap noScaleTemp = BitmapUtils.createBitmap("AddTextPage create bmp from cache",
				photo, false);

		Canvas canvas = new Canvas(noScaleTemp);
		float saveW = noScaleTemp.getWidth();
		float saveH = noScaleTemp.getHeight();

		float originTextW = textBitmap.getWidth();
		float originTextH = textBitmap.getHeight();

		// map the text position and size from display space to photo space
		RectF db = mAddTextView.getDisplayBounds();
		float x = mAddTextView.getCenterX() - db.left;
		float y = mAddTextView.getCenterY() - db.top;
		float rotate = mAddTextView.getTextRotation();
		float scaleBack = saveW / db.width();
		float zoomText = mAddTextView.getScale();

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Translating to the text centre before rotating at (0, 0) turns the text about its own
		// centre. The destination rect is centred on that origin: 200x50 text with zoom 1.5 and
		// scaleBack 2 spans (-300, -75) to (300, 75). restore() undoes both steps.
		canvas.save();
		canvas.translate(x * scaleBack, y * scaleBack);
		canvas.rotate(rotate, 0, 0);
		canvas.drawBitmap(textBitmap,
				new Rect(0, 0, (int) originTextW, (int) originTextH),
				new RectF(-originTextW * zoomText * scaleBack / 2,
						-originTextH * zoomText * scaleBack / 2, originTextW
								* zoomText * scaleBack / 2, originTextH
								* zoomText * scaleBack / 2), paint);
		canvas.restore();
		return noScaleTemp;
	}

	private void createTextDialog() {
		mTextDialog = new Dialog(mActivity, R.style.pickerdialog);
		View view = null;
		int curTheme = Utils.getCurrentThemeProperties(mActivity.getResources());
		if(curTheme == Utils.getField_Theme_ZTE_Light()) {
			// The content view is inflated without a parent, and the dialog's window size is set
			// below instead.
			view = mActivity.getLayoutInflater().inflate(R.layout.dialog_text_picker_green, null);
		} else {
			view = mActivity.getLayoutInflater().inflate(R.layout.dialog_text_picker, null);
		}
		
		mTextDialog.setContentView(view);
		Window window = mTextDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		int height = mActivity.getResources().getDimensionPixelSize(
				R.dimen.text_dialog_height);
		int width = mActivity.getResources().getDimensionPixelSize(
				R.dimen.text_dialog_width);
		params.verticalMargin = 0;
		params.horizontalMargin = 0;
		params.width = width;
		params.height = height;
		// The changed params are pushed to the window so it takes the fixed width and height from
		// the dimension resources.
		mTextDialog.onWindowAttributesChanged(params);
		mTextDialog.setCancelable(true);
		// Cancelling runs mCancelListener; the OK and Cancel buttons below send clicks to this
		// page's onClick.
		mTextDialog.setOnCancelListener(mCancelListener);

		mTextDialog.findViewById(R.id.pick_ok).setOnClickListener(this);
		mTextDialog.findViewById(R.id.pick_cancel).setOnClickListener(this);
	}

	private void createColorPickerDialog() {
		ColorPickerDialog.OnColorChangedListener listener = new ColorPickerDialog.OnColorChangedListener() {					
			@Override
			public void colorChanged(int color) {
				// A colour from the dialog is applied to the text and stored in the custom swatch,
				// which is why a later tap on the swatch reapplies it.
				mAddTextView.setColor(color);
				mCustomColorView.updateColor(color);		
			}
		};
		mColorPickerDialog = new ColorPickerDialog(mActivity, R.style.pickerdialog, listener);
		Window window = mColorPickerDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		int height = mActivity.getResources().getDimensionPixelSize(
				R.dimen.color_picker_dialog_height);
		int width = mActivity.getResources().getDimensionPixelSize(
				R.dimen.color_picker_dialog_width);
		params.verticalMargin = 0;
		params.horizontalMargin = 0;
		params.width = width;
		params.height = height;
		// The colour dialog gets a centred window sized from its own dimension resources, like the
		// text dialog.
		mColorPickerDialog.onWindowAttributesChanged(params);
	}

	@Override
	protected String getOperationName() {
		// The operation name is the same string used as the action bar title.
		return mActivity.getResources().getString(R.string.addtext);
	}
}

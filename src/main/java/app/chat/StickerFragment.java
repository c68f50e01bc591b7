/*
 * Lets the user pick stickers and bakes them into the edited image. A ViewFlipper pages between a
 * category list, LabelAdapter, and a sticker list, ImageListAdapter, which addSticker fills before
 * flipping forward. loadStickerFromResource adds stickers to the activity's StickerView. Applying
 * runs createStickerBitmap off the main thread under a progress dialog, drawing every sticker onto
 * a mutable copy of the main bitmap. On the main thread it then replaces the main bitmap and
 * restores the normal menus. Subscriptions live in one CompositeDisposable, which is cleared on
 * pause and disposed on destroy.
 */
package app.chat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.editor.BaseActivity;
import com.melvarex.editor.editimage.EditImageActivity;
import com.melvarex.editor.editimage.view.StickerView;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class StickerFragment extends BaseEditFragment {
	public static final String W = "X.gop";
	private StickerView stickerView;
	private View rootView;
	private ImageListAdapter stickerAdapter;
	private ViewFlipper flipper;
	private Dialog progressDialog;

	private CompositeDisposable disposables = new CompositeDisposable();

	public static StickerFragment newInstance() {
		StickerFragment fragment = new StickerFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_sticker, null);
		// The dialog must exist before applyStickers, which shows it on subscribe and dismisses it
		// in doFinally.
		progressDialog = BaseActivity.createProgressDialog(getActivity(), R.string.editor_processing, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		stickerView = editActivity.stickerView;
		flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
		flipper.setInAnimation(editActivity, R.anim.flip_in);
		flipper.setOutAnimation(editActivity, R.anim.flip_out);

		RecyclerView mListView = (RecyclerView) rootView.findViewById(R.id.type_list);
		mListView.setHasFixedSize(true);
		LinearLayoutManager mListViewLayoutMgr = new LinearLayoutManager(editActivity);
		mListViewLayoutMgr.setOrientation(LinearLayoutManager.HORIZONTAL);
		mListView.setLayoutManager(mListViewLayoutMgr);
		mListView.setAdapter(new LabelAdapter(this));

		RecyclerView stickerListView = (RecyclerView) rootView.findViewById(R.id.sticker_list);
		stickerListView.setHasFixedSize(true);
		LinearLayoutManager mPainterListViewLayoutMgr = new LinearLayoutManager(editActivity);
		mPainterListViewLayoutMgr.setOrientation(LinearLayoutManager.HORIZONTAL);
		stickerListView.setLayoutManager(mPainterListViewLayoutMgr);
		stickerListView.setAdapter(stickerAdapter = new ImageListAdapter(this));

		rootView.findViewById(R.id.btn_apply).setOnClickListener(new BackClickListener());
		// btn_apply bakes the stickers through BackClickListener, while btn_back only flips back
		// to the previous list page.
		rootView.findViewById(R.id.btn_back).setOnClickListener(v -> flipper.showPrevious());
	}

	public void showStickerMode() {
		// 切换主图模式
		editActivity.mode = 1;
		// Mode 1 marks sticker editing; the sticker view is reached through the activity's
		// stickerFragment reference.
		editActivity.stickerFragment.getStickerView().setVisibility(View.VISIBLE);
		// 切换底栏
		editActivity.menuBar.hide();
		editActivity.menuView.setVisibility(View.GONE);
	}

	public void addSticker(String dirPath, int location) {
		stickerAdapter.populate(dirPath, location);
		flipper.showNext();
	}

	public void loadStickerFromResource(String res) {
		// The name is resolved to a drawable id in the app's own package, decoded to a bitmap and
		// added to the sticker view.
		int drawableId = getResources().getIdentifier(res, "drawable", getContext().getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), drawableId);
		stickerView.addSticker(bmp);
	}

	public StickerView getStickerView() {
		return stickerView;
	}

	@Override
	public void onPause() {
		// clear disposes running work but keeps the container usable after resume; dispose in
		// onDestroy also makes it dispose anything added later.
		disposables.clear();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		disposables.dispose();
		super.onDestroy();
	}

	public void applyStickers() {
		// An earlier apply that is still running is disposed first, so only one result reaches
		// changeMainBitmap. doFinally dismisses the dialog on both success and error; on error
		// only a toast appears and the stickers stay on screen.
		disposables.clear();
		Disposable disposable = createStickerBitmap(editActivity.getMainBitmap())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe((Consumer<Disposable>) one -> progressDialog.show())
				.doFinally((Action) () -> progressDialog.dismiss())
				.subscribe(bitmap -> {
					if (bitmap == null)
						return;
					stickerView.clear();
					editActivity.changeMainBitmap(bitmap, true);
					resetAfterApply();
				}, t -> Toast.makeText(getActivity(), R.string.editor_apply_error, Toast.LENGTH_SHORT).show());
		disposables.add(disposable);
	}

	private void resetAfterApply() {
		editActivity.mode = 0;
		editActivity.menuPager.setCurrentItem(0);
		stickerView.setVisibility(View.GONE);
		// 恢复底栏
		editActivity.menuBar.show();
		editActivity.menuView.setVisibility(View.VISIBLE);
	}

	private Observable<Bitmap> createStickerBitmap(Bitmap bmp) {
		return Observable.fromCallable((Callable<Bitmap>) () -> {
			MatrixValues matrixValues;
			Matrix m = ((EditImageActivity) getActivity()).mainImage.getImageViewMatrix();
			// Canvas needs a mutable bitmap, so the drawing goes onto an ARGB_8888 copy and the
			// main bitmap itself is left unchanged.
			Bitmap mutableBitmap = Bitmap.createBitmap(bmp).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(mutableBitmap);
			float[] values = new float[9];
			m.getValues(values);
			// 将贴纸从视图坐标映射到图片坐标
			matrixValues = new MatrixValues(values).invert();
			// The inverted values go into a fresh Matrix, which drawStickers appends to each
			// sticker's matrix.
			Matrix stickerM = new Matrix();
			stickerM.setValues(matrixValues.getValues());
			drawStickers(canvas, stickerM);
			return mutableBitmap;
		});
	}

	private void drawStickers(Canvas c, Matrix m) {
		// LinkedHashMap iterates in insertion order, so stickers added later are drawn on top.
		// Each sticker's own matrix is changed in place by postConcat, so its view-space placement
		// is not kept afterwards.
		LinkedHashMap<Integer, StickerItem> bank = stickerView.getBank();
		for (Integer key : bank.keySet()) {
			StickerItem item = bank.get(key);
			item.matrix.postConcat(m);
			c.drawBitmap(item.bitmap, item.matrix, null);
		}
	}

	final class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			applyStickers();
		}
	}
}

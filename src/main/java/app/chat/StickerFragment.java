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

import app.chat.Res.AnimIds;
import app.chat.Res.LayoutIds;
import app.chat.Res.StringIds;
import app.chat.Res.ViewIds;
import com.melvarex.editor.BaseActivity;
import com.melvarex.editor.editimage.EditImageActivity;
import com.melvarex.editor.editimage.view.StickerView;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

public class StickerFragment extends BaseEditFragment {
	public static final String W = "X.gop";
	private StickerView stickerView;
	private View rootView;
	private ImageListAdapter stickerAdapter;
	private ViewFlipper flipper;
	private Dialog progressDialog;

	private hkj disposables = new hkj();

	public static StickerFragment newInstance() {
		StickerFragment fragment = new StickerFragment();
		return fragment;
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
	}

	@Override
	public View b(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.b(inflater, container, savedInstanceState);
		rootView = inflater.inflate(LayoutIds.fragment_sticker, null);
		progressDialog = BaseActivity.createProgressDialog(w(), StringIds.processing, false);
		return rootView;
	}

	@Override
	public void e(Bundle savedInstanceState) {
		super.e(savedInstanceState);
		stickerView = editActivity.stickerView;
		flipper = (ViewFlipper) rootView.findViewById(ViewIds.flipper);
		flipper.setInAnimation(editActivity, AnimIds.flip_in);
		flipper.setOutAnimation(editActivity, AnimIds.flip_out);

		RecyclerView mListView = (RecyclerView) rootView.findViewById(ViewIds.type_list);
		mListView.setHasFixedSize(true);
		LinearLayoutManager mListViewLayoutMgr = new LinearLayoutManager(editActivity);
		mListViewLayoutMgr.b(LinearLayoutManager.HORIZONTAL);
		mListView.setLayoutManager(mListViewLayoutMgr);
		mListView.setAdapter(new LabelAdapter(this));

		RecyclerView stickerListView = (RecyclerView) rootView.findViewById(ViewIds.sticker_list);
		stickerListView.setHasFixedSize(true);
		LinearLayoutManager mPainterListViewLayoutMgr = new LinearLayoutManager(editActivity);
		mPainterListViewLayoutMgr.b(LinearLayoutManager.HORIZONTAL);
		stickerListView.setLayoutManager(mPainterListViewLayoutMgr);
		stickerListView.setAdapter(stickerAdapter = new ImageListAdapter(this));

		rootView.findViewById(ViewIds.btn_apply).setOnClickListener(new BackClickListener());
		// Pages go type list, then sticker list. addSticker moves forward a page and this button
		// moves back one.
		rootView.findViewById(ViewIds.btn_back).setOnClickListener(v -> flipper.showPrevious());
	}

	public void showStickerMode() {
		// 切换主图模式
		editActivity.mode = 1;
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
		// Looks the name up as a drawable in this app's own package.
		int drawableId = z().getIdentifier(res, "drawable", u().getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(z(), drawableId);
		stickerView.addSticker(bmp);
	}

	public StickerView getStickerView() {
		return stickerView;
	}

	@Override
	public void P() {
		disposables.c();
		super.P();
	}

	@Override
	public void Q() {
		disposables.O_();
		super.Q();
	}

	public void applyStickers() {
		// Drops any earlier pending apply, so a second tap does not stack two renders.
		disposables.c();
		hkk disposable = createStickerBitmap(editActivity.getMainBitmap())
				.b(hne.a())
				.a(hkh.a())
				.a((hkx<hkk>) one -> progressDialog.show())
				.a((hku) () -> progressDialog.dismiss())
				.a(bitmap -> {
					// A null result leaves the stickers and the mode as they were.
					if (bitmap == null)
						return;
					// Clearing comes before changeMainBitmap, so the stickers are not drawn again
					// on top of the new image.
					stickerView.clear();
					editActivity.changeMainBitmap(bitmap, true);
					resetAfterApply();
				}, t -> Toast.makeText(w(), StringIds.apply_error, Toast.LENGTH_SHORT).show());
		disposables.a(disposable);
	}

	private void resetAfterApply() {
		editActivity.mode = 0;
		editActivity.menuPager.setCurrentItem(0);
		stickerView.setVisibility(View.GONE);
		// 恢复底栏
		editActivity.menuBar.show();
		editActivity.menuView.setVisibility(View.VISIBLE);
	}

	/**
	 * Renders every sticker onto a copy of the bitmap. The original bitmap is not drawn on.
	 */
	private hkd<Bitmap> createStickerBitmap(Bitmap bmp) {
		return hkd.b((Callable<Bitmap>) () -> {
			MatrixValues matrixValues;
			Matrix m = ((EditImageActivity) w()).mainImage.getImageViewMatrix();
			// A Canvas can only draw into a mutable bitmap, so the copy is made mutable as
			// ARGB_8888.
			Bitmap mutableBitmap = Bitmap.createBitmap(bmp).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(mutableBitmap);
			float[] values = new float[9];
			m.getValues(values);
			// 将贴纸从视图坐标映射到图片坐标
			matrixValues = new MatrixValues(values).invert();
			Matrix stickerM = new Matrix();
			stickerM.setValues(matrixValues.getValues());
			drawStickers(canvas, stickerM);
			return mutableBitmap;
		});
	}

	private void drawStickers(Canvas c, Matrix m) {
		// LinkedHashMap keeps insertion order, so stickers added later are drawn on top.
		LinkedHashMap<Integer, StickerItem> bank = stickerView.getBank();
		for (Integer key : bank.keySet()) {
			StickerItem item = bank.get(key);
			// This changes each sticker's own matrix in place. The view is cleared only after a
			// non-null result.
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

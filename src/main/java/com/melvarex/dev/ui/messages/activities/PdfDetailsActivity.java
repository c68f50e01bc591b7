/*
 * Displays a PDF attachment of a chat message: it loads the file bytes from the encrypted chat
 * database by message id and renders them with MuPDF. onCreate reads the intent extras and binds
 * the views, then passes the bytes to openDocument. openDocument builds the MuPDFCore and asks for
 * a password when the document needs one. Only once the core is usable does it install the page
 * adapter and the search task, and call setupListeners. The mode field selects which toolbar child
 * the switcher shows, and controlsShown tracks the animated page slider and page label. Search
 * results live in the static SearchTaskResult slot, which this activity sets and clears before
 * telling the reader view to reset up its children.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.ChatManager;
import app.chat.User;
import app.chat.StringUtils;
import app.chat.ChatDatabase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.MuPDFReaderViewListener;
import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.SearchTask;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.melvarex.dev.R;

import net.sqlcipher.database.SQLiteDatabase;

public class PdfDetailsActivity extends AppCompatActivity {

    /**
     * Current toolbar state. Its ordinal is passed straight to switcher.setDisplayedChild, so the
     * enum order must match the order of the switcher's child views.
     */
    private Mode mode = Mode.Main;
    /**
     * Mirrors the reader view's link mode and is flipped by the link button through
     * setLinksEnabled.
     */
    private boolean linksEnabled = false;
    private AlertDialog.Builder alertBuilder;
    private MuPDFReaderView readerView;

    /**
     * Message id from the intent, used as the key to fetch the file bytes in onCreate.
     */
    private String messageId;

    /**
     * Null until openDocument succeeds, and null again after onDestroy. The reader listener and
     * showControls check it before reading the page count.
     */
    private MuPDFCore core;
    /**
     * Slider units per page. The slider spans (pages - 1) * pageStep, and a progress value maps
     * back to a page by rounding.
     */
    private int pageStep;
    /**
     * Created together with the adapter once the document is open. Listeners that call go on it
     * are attached only after that point.
     */
    private SearchTask searchTask;
    private String fileName;

    // The following are Views used in the main layout
    private ViewAnimator switcher;
    private ImageView linkButton;
    private ImageView searchButton;
    private ImageView backPressButton;
    private EditText searchText;
    private ImageView searchBack;
    private ImageView searchForward;
    private ImageView cancelSearch;
    private TextView fileNameText;

    // The following are used to hide/show the page number and slider
    private TextView pageNumberText;
    private SeekBar pageSlider;
    /**
     * True while the page slider and page label are shown or sliding in. It gates showControls and
     * hideControls so each animation runs once per toggle.
     */
    private boolean controlsShown;

    /**
     * Ordinals index the switcher's children, so inserting or reordering constants changes which
     * toolbar appears for each mode.
     */
    enum Mode {Main, Search, Annot, Delete, Accept }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_details);

        // getExtras is assumed non-null. A missing fileName is tolerated later in findViews, but a
        // missing bundle throws here.
        fileName = getIntent().getExtras().getString("fileName");
        messageId = getIntent().getExtras().getString("BUNDLE_MESSAGE_ID");
        // Views must be bound before openDocument, because openDocument disables the search
        // buttons and attaches listeners to these fields.
        setupViews();

        User account = ChatManager.getInstance().getLoggedUser();
        // The database is opened with the logged-in user's password, so a logged-in user must
        // exist when this activity starts.
        SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());

        byte[] fileBlob = ChatDatabase.getInstance(this).getFileBytesByMid(database, messageId);
        // A null blob means nothing is stored for this message id, so the activity shows a toast
        // and closes instead of opening an empty reader.
        if (fileBlob != null) {
            openDocument(fileBlob);
        } else {
            Toast.makeText(this, "Dosya telefonunuzdan silinmiş olabilir", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The search is stopped before the core it reads from is destroyed. Core is then nulled so
        // that later reader callbacks return early.
        if (searchTask != null) searchTask.stop();
        if (core != null) core.onDestroy();
        core = null;
        super.onDestroy();
    }

    private void setupViews() {
        readerView = findViewById(R.id.mupdfreaderview);
        readerView.setHorizontalScrolling(false);

        findViews();
    }

    private void findViews() {
        switcher = findViewById(R.id.switcher);
        linkButton = findViewById(R.id.linkButton);
        searchButton = findViewById(R.id.searchButton);
        backPressButton = findViewById(R.id.backPressButton);
        searchText = findViewById(R.id.searchText);
        searchBack = findViewById(R.id.searchBack);
        searchForward = findViewById(R.id.searchForward);
        cancelSearch = findViewById(R.id.cancelSearch);
        fileNameText = findViewById(R.id.fileName_text);
        pageNumberText = findViewById(R.id.pageNumber);
        pageSlider = findViewById(R.id.pageSlider);

        // The slider and page label start hidden; showControls reveals them on the first tap.
        pageNumberText.setVisibility(View.INVISIBLE);
        pageSlider.setVisibility(View.INVISIBLE);

        // fileName comes from an optional extra, so the label keeps its layout text when the extra
        // is absent.
        if (fileName != null){
            fileNameText.setText(fileName);
        }
    }

    private void openDocument(byte[] fileBlob) {
        alertBuilder = new AlertDialog.Builder(this);
        try {
            // Any failure here is only logged, leaving core null so the error dialog below handles
            // it.
            core = new MuPDFCore(getApplicationContext(), fileBlob, "test");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears the static search result so results from an earlier document are not carried into
        // this one.
        SearchTaskResult.set(null);
        // Both the OK button and cancelling the dialog close the activity, since there is nothing
        // to show without a core.
        if (core == null){
            AlertDialog alert = alertBuilder.create();
            alert.setTitle("Dosya açılamıyor, lütfen dosya biçiminin doğru olup olmadığını kontrol edin.");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "TAMAM", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            alert.show();
            return;
        }
        // Password-protected documents get a dialog first. The reader has no adapter or listeners
        // until a correct password is entered.
        if (core.needsPassword()) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Because the dialog is not cancelable, it can only be left through the cancel button,
            // which closes the activity, or through a successful open.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.pdf_password_layout);
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final EditText text = dialog.findViewById(R.id.editTextPdfPassword);
            TextView btnCancel = dialog.findViewById(R.id.pdf_password_cancel);
            TextView btnOpen= dialog.findViewById(R.id.pdf_password_open);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    finish();
                }
            });

            btnOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input and a rejected password show the same toast and keep the dialog
                    // open for another try.
                    if (StringUtils.isNotEmpty(text.getText().toString())){
                        if (core.authenticatePassword(text.getText().toString())) {
                            core.authenticatePassword(text.getText().toString());
                            dialog.cancel();
                            readerView.setAdapter(new MuPDFPageAdapter(PdfDetailsActivity.this, core));
                            // This repeats the setup of the unprotected path below, so a change to
                            // either path must be made in both.
                            int index = Math.max(core.countPages() - 1, 1);
                            // pageStep is ceil(10 / index) * 2 with index = max(pages - 1, 1). For
                            // 5 pages, index is 4, (4 + 9) / 4 = 3, so pageStep is 6 and the
                            // slider max is 4 * 6 = 24.
                            pageStep = (index + 10 - 1) / index * 2;
                            searchTask = new SearchTask(PdfDetailsActivity.this, core) {
                                @Override
                                public void onTextFound(SearchTaskResult result) {
                                    SearchTaskResult.set(result);
                                    readerView.setDisplayedViewIndex(result.pageNumber);
                                    readerView.resetupChildren();
                                }
                            };

                            // Disable the search buttons until search text is entered
                            searchBack.setEnabled(false);
                            searchForward.setEnabled(false);
                            searchBack.setColorFilter(Color.argb(255, 250, 250, 250));
                            searchForward.setColorFilter(Color.argb(255, 250, 250, 250));
                            setupListeners();
                        }
                        else {
                            Toast.makeText(PdfDetailsActivity.this, "Boş veya hatalı şifre girdiniz.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(PdfDetailsActivity.this, "Boş veya hatalı şifre girdiniz.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            dialog.show();
        } else {
            readerView.setAdapter(new MuPDFPageAdapter(this, core));
            // Math.max keeps the divisor at least 1, so one-page documents do not divide by zero.
            // With one page, pageStep is (1 + 9) / 1 * 2 = 20 and the slider max is 0. With 20
            // pages, (19 + 9) / 19 = 1 and pageStep is 2.
            int index = Math.max(core.countPages() - 1, 1);
            pageStep = (index + 10 - 1) / index * 2;
            searchTask = new SearchTask(this, core) {
                @Override
                public void onTextFound(SearchTaskResult result) {
                    // The hit is stored in the shared slot before the jump, so the resetupChildren
                    // call that follows lets the reader view act on the new result.
                    SearchTaskResult.set(result);
                    // Ask the ReaderView to move to the resulting page
                    readerView.setDisplayedViewIndex(result.pageNumber);
                    readerView.resetupChildren();
                }
            };

            // Disable the search buttons until search text is entered
            searchBack.setEnabled(false);
            searchForward.setEnabled(false);
            // The buttons are greyed with a near-white tint. afterTextChanged re-enables them but
            // leaves the tint as it is.
            searchBack.setColorFilter(Color.argb(255, 250, 250, 250));
            searchForward.setColorFilter(Color.argb(255, 250, 250, 250));
            setupListeners();
        }
    }

    private void setupListeners() {
        setupReaderListener();
        pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rounds the slider position to the nearest page: with pageStep 6, progress 13
                // gives (13 + 3) / 6 = 2, the third page. The view moves only when the drag ends.
                readerView.setDisplayedViewIndex((seekBar.getProgress() + pageStep / 2) / pageStep);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label follows the slider, using the same rounding as
                // onStopTrackingTouch.
                updatePageNumber((progress + pageStep / 2) / pageStep);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSearch();
            }
        });

        cancelSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSearch();
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                // Both search directions are enabled only while the field holds text.
                boolean haveText = s.toString().length() > 0;
                searchBack.setEnabled(haveText);
                searchForward.setEnabled(haveText);

                // Remove any previous search results
                if (SearchTaskResult.get() != null && !searchText.getText().toString().equals(SearchTaskResult.get().txt)) {
                    SearchTaskResult.set(null);
                    readerView.resetupChildren();
                }
            }
        });

        // React to Done button on keyboard
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning false lets the editor's default handling of the action still run.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    searchFromStart();
                return false;
            }
        });

        searchText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down also starts a search from the first page. Returning false
                // leaves the key event to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                    searchFromStart();
                return false;
            }
        });

        // Search back as the user taps the back button
        searchBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchStep(-1);
            }
        });

        // Search forwards as the user taps the forwards button
        searchForward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchStep(1);
            }
        });

        // Toggle link mode as the user taps the link button
        linkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toast appears only when links are turned on; turning them off just changes
                // the tint.
                setLinksEnabled(!linksEnabled);
                if (linksEnabled){
                    Toast.makeText(PdfDetailsActivity.this, "Bağlantılar vurgulandı ve etkinleştirildi", Toast.LENGTH_SHORT).show();
                }
            }
        });

        backPressButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupReaderListener() {
        readerView.setListener(new MuPDFReaderViewListener() {

            // Receives the zero-based index of the page the reader moved to. It refreshes the "n /
            // total" label and re-syncs the slider's max and progress using pageStep.
            public void onMoveToChild(int i) {
                if (core == null) return;
                pageNumberText.setText(String.format("%d / %d", i + 1, core.countPages()));
                pageSlider.setMax((core.countPages() - 1) * pageStep);
                pageSlider.setProgress(i * pageStep);
            }

            // A tap shows the controls when they are hidden. When they are shown, a tap hides them
            // only in Main mode, so other modes keep them visible.
            public void onTapMainDocArea() {
                if (!controlsShown) {
                    showControls();
                } else {
                    if (mode == Mode.Main) {
                        hideControls();
                    }
                }
            }

            // Document motion hides the controls in every mode, and through hideControls it also
            // hides the keyboard.
            public void onDocMotion() {
                hideControls();
            }

            // In Annot mode, an annotation hit switches to Delete mode. In Delete mode, any hit
            // returns to Annot and falls through to the deselect step. Other modes only deselect.
            public void onHit(Hit item) {
                switch (mode) {
                    case Annot:
                        if (item == Hit.Annotation) {
                            showControls();
                            mode = Mode.Delete;
                            switcher.setDisplayedChild(mode.ordinal());
                        }
                        break;

                    case Delete:
                        mode = Mode.Annot;
                        switcher.setDisplayedChild(mode.ordinal());
                        // fall through

                    default:
                        // Deselect any annotation selected on the displayed page
                        MuPDFView pageView = (MuPDFView) readerView.getDisplayedView();
                        // The displayed view may be null, hence the check before deselecting.
                        if (pageView != null) pageView.deselectAnnotation();
                        break;
                }
            }
        });
    }

    private void showSearch() {
        // Ignored when already searching, so focus and keyboard are not requested again.
        if (mode == Mode.Search)
            return;
        mode = Mode.Search;
        searchText.requestFocus();
        showKeyboard();
        switcher.setDisplayedChild(mode.ordinal());
    }

    private void hideSearch() {
        // Acts only in Search mode. The stored result is cleared when the search toolbar goes
        // away.
        if (mode == Mode.Search) {
            mode = Mode.Main;
            hideKeyboard();
            switcher.setDisplayedChild(mode.ordinal());
            SearchTaskResult.set(null);
            // Make the ReaderView act on the change to SearchTaskResult
            readerView.resetupChildren();
        }
    }

    private void updatePageNumber(int page) {
        if (core == null) return;
        // page is zero-based. Index 0 of a 12-page document prints "1 / 12".
        pageNumberText.setText(String.format("%d / %d", page + 1, core.countPages()));
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so both keyboard helpers check before use.
        if (imm != null) imm.showSoftInput(searchText, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    private void setLinksEnabled(boolean linksEnabled) {
        this.linksEnabled = linksEnabled;
        // An orange tint marks links as enabled; white marks them as disabled.
        linkButton.setColorFilter(linksEnabled ? Color.argb(0xFF, 255, 160, 0)
                : Color.argb(0xFF, 255, 255, 255));
        readerView.setLinksEnabled(linksEnabled);
    }

    private void searchStep(int step)
    {
        hideKeyboard();

        int displayPage = readerView.getDisplayedViewIndex();
        SearchTaskResult r = SearchTaskResult.get();
        int searchPage = r != null ? r.pageNumber : -1;
        // SearchTask.go receives the direction (-1 or 1), the page on screen, and the page of the
        // last hit, or -1 when there is none.
        searchTask.go(searchText.getText().toString(), step, displayPage, searchPage);
    }

    private void searchFromStart(){
        hideKeyboard();
        SearchTaskResult result = SearchTaskResult.get();
        int searchPage = result != null ? result.pageNumber : -1;
        // Starts at page 0 going forward, so Done or Enter searches from the document's beginning
        // rather than from the displayed page.
        searchTask.go(searchText.getText().toString(), 1, 0, searchPage);
    }

    private void showControls() {
        // Without a core there is no page count for the slider.
        if (core == null)
            return;

        if(!controlsShown){
            controlsShown = true;
            // The label and slider are re-synced to the displayed page before they slide in.
            int currentIndex = readerView.getDisplayedViewIndex();
            updatePageNumber(currentIndex);
            pageSlider.setMax((core.countPages() - 1) * pageStep);
            pageSlider.setProgress(currentIndex * pageStep);
            // Returning to search mode restores the focus and keyboard that hideControls
            // dismissed.
            if (mode == Mode.Search) {
                searchText.requestFocus();
                showKeyboard();
            }

            // Slides the slider up from one own height below. It becomes visible when the
            // animation starts, not before.
            Animation anim = new TranslateAnimation(0, 0, pageSlider.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    pageSlider.setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {}
            });
            pageSlider.startAnimation(anim);

            Animation anim2 = new TranslateAnimation(0, 0, pageNumberText.getHeight(), 0);
            anim2.setDuration(200);
            anim2.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    pageNumberText.setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {}
            });
            pageNumberText.startAnimation(anim2);
        }
    }

    private void hideControls() {
        if (controlsShown) {
            controlsShown = false;
            // Hiding the controls also dismisses the search keyboard.
            hideKeyboard();

            // Each view slides down by its own height and is made invisible only when its
            // animation ends, so it stays visible while moving out.
            Animation anim = new TranslateAnimation(0, 0, 0, pageSlider.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    pageSlider.setVisibility(View.INVISIBLE);
                }
            });
            pageSlider.startAnimation(anim);

            Animation anim2 = new TranslateAnimation(0, 0, 0, pageNumberText.getHeight());
            anim2.setDuration(200);
            anim2.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    pageNumberText.setVisibility(View.INVISIBLE);
                }
            });
            pageNumberText.startAnimation(anim2);
        }
    }
}

/*
 * Builds the views a pull-to-refresh layout shows. The header is a centred row holding an image
 * and a label, which the changeTo methods swap; the footer is a single text view. Colours and
 * images are read only when the views are built, so the setters must run before getHeaderView or
 * getFooterView. The changeTo methods write to imageView and textView, so getHeaderView must have
 * run first.
 */
package refresh;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Builds the pull-down header and the loading footer of a BGARefreshLayout.
 * Set the images and colours before handing it to the layout.
 */
public class RefreshViewHolder {

    public Context context;
    public boolean loadMoreEnabled;
    /**
     * Drawable resource ids. 0 means unset, and each state falls back to the other image.
     */
    public int loadingImage;
    public int pullDownImage;
    /**
     * Holds resolved colour values, not resource ids; setTextColor and setBackgroundColor convert
     * ids through ContextCompat.
     */
    public int textColor = Color.GRAY;
    public int backgroundColor = Color.TRANSPARENT;
    public ImageView imageView;
    public TextView textView;

    public RefreshViewHolder(Context context, boolean loadMoreEnabled) {
        this.context = context;
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public void setLoadingImage(int mipmapRes) {
        loadingImage = mipmapRes;
    }

    public void setPullDownImage(int mipmapRes) {
        pullDownImage = mipmapRes;
    }

    public void setTextColor(int colorRes) {
        textColor = ContextCompat.getColor(context, colorRes);
    }

    public void setBackgroundColor(int colorRes) {
        backgroundColor = ContextCompat.getColor(context, colorRes);
    }

    // Image and text centred in a row; the layout sets its height while pulling
    public View getHeaderView() {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(backgroundColor);
        // The image is a square dp(24) on each side; at density 2.0 that is 48 px.
        int size = dp(24);
        imageView = new ImageView(context);
        header.addView(imageView, size, size);
        textView = newTextView();
        textView.setPadding(dp(8), 0, 0, 0);
        header.addView(textView);
        // Puts the header in the pull-down state at once, so a freshly built header never shows an
        // empty image or label.
        changeToPullDown();
        return header;
    }

    // Shown below the list while more is loading; null when loading more is off
    public View getFooterView() {
        // Returns null when the holder was built with loadMoreEnabled false, so callers must allow
        // for a missing footer.
        if (!loadMoreEnabled) {
            return null;
        }
        TextView footer = newTextView();
        footer.setText("正在加载...");
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, dp(12), 0, dp(12));
        footer.setBackgroundColor(backgroundColor);
        return footer;
    }

    public void changeToPullDown() {
        // Pull and release prefer pullDownImage, while refreshing prefers loadingImage; with only
        // loadingImage set, all three states show it.
        show(pullDownImage != 0 ? pullDownImage : loadingImage, "下拉刷新");
    }

    public void changeToRelease() {
        show(pullDownImage != 0 ? pullDownImage : loadingImage, "释放刷新");
    }

    public void changeToRefreshing() {
        show(loadingImage != 0 ? loadingImage : pullDownImage, "正在刷新...");
    }

    private void show(int image, String text) {
        imageView.setImageResource(image);
        textView.setText(text);
    }

    private TextView newTextView() {
        TextView view = new TextView(context);
        view.setTextColor(textColor);
        view.setTextSize(14);
        return view;
    }

    private int dp(int value) {
        // Truncates toward zero: at density 2.625, dp(12) is 31.5 and becomes 31 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}

/*
 * A WebView that also fills the header views it holds as children (title, author, relative date,
 * image) and moves the header image at a slower rate than the page while scrolling.
 */
package uk.co.telletor.EHReader;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;

import uk.co.telletor.EHReader.utils.TimeAgo;

public class ArticleWebView extends WebView {

    public ArticleWebView(Context context) {
        super(context);
    }

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The millisecond timestamp goes through a Calendar for TimeAgo. The header image is loaded
     * only for a non-empty URL; otherwise the image view is left as it was.
     */
    public void setHeaderData(Context context, String title, String author, Long date, String imageUrl) {
        TextView titleText = (TextView)findViewById(R.id.titleText);
        titleText.setText(title);

        TextView authorText = (TextView)findViewById(R.id.authorText);
        authorText.setText(author);

        TextView timestampText = (TextView)findViewById(R.id.timestampText);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(date));
        String timeMessage = TimeAgo.getNiceDate(c);
        timestampText.setText(timeMessage);

        if(imageUrl != null && !imageUrl.isEmpty()) {
            ImageView headerImage = (ImageView)findViewById(R.id.headerImage);
            Picasso.with(context).load(imageUrl).into(headerImage);
        }
    }

    /**
     * The image moves up with the content by t and is then pushed down by t/1.5. At a scroll of
     * 300 it sits 200 lower, so it appears to move a third as fast. Past its own height it is no
     * longer updated and keeps its last offset.
     */
    protected void onScrollChanged (int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ImageView headerImage = (ImageView)findViewById(R.id.headerImage);

        // Parallax effect on the header image while it is still visible
        if(t < headerImage.getHeight())
            headerImage.setTranslationY(t / 1.5f);
    }
}

// Stand-in for the DU ad network SDK's ad screen base (outside library, not served by any registry): hosts createContentView() inside a MraidCloseableLayout whose close button finishes the screen.
package com.duapps.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.duapps.ad.mraid.banner.utils.MraidCloseableLayout;

public abstract class BaseAdActivity extends Activity {

    protected MraidCloseableLayout closeableLayout;

    /** The "broadcastIdentifier" extra; null when the intent has none. */
    protected Long broadcastIdentifier;

    public abstract android.view.View createContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("broadcastIdentifier")) {
            broadcastIdentifier = intent.getLongExtra("broadcastIdentifier", -1L);
        }
        closeableLayout = new MraidCloseableLayout(this);
        closeableLayout.setOnCloseListener(this::finish);
        closeableLayout.addView(createContentView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(closeableLayout);
    }
}

/*
 * Hosts AddCardFragment in one container and, when the fragment reports a card as added, resets
 * the stored banner update time and closes itself.
 */
package eu.symevia.cb2g.client.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;

/**
 * Provides an interface for adding another card to this App.
 */
public class AddCardActivity extends AppCompatActivity {
    
    private static final String FRAGMENT_TAG_ADD_CARD = "add_card_fragment";

    private SdsApplication mApplication;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (SdsApplication) getApplication();
        setContentView(R.layout.activity_add_card);

        // On recreation the fragment manager restores the fragment under its tag, so adding it
        // only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, new AddCardFragment(), FRAGMENT_TAG_ADD_CARD)
                    .commit();
        }
    }

    public void onCardAdded() {
        // Force the banners to be updated
        mApplication.getStates().setLastBannerUpdateTime(0L);
        finish();
    }
}

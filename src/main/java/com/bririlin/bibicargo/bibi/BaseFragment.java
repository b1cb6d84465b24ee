package com.bririlin.bibicargo.bibi;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments: the host screen's wait dialog and the saved login.
 */
public class BaseFragment extends Fragment {

    public void showWait(boolean show) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showWait(show);
        }
    }

    /**
     * Forgets the saved login ("jrdr.setting").
     */
    public void clearCache(Context context) {
        context.getSharedPreferences("jrdr.setting", Context.MODE_PRIVATE).edit().clear().commit();
    }
}

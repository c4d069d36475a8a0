package com.zenlerix.manager.classes;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Base of the app's dialogs: a SherlockDialogFragment.
 */
public class MyDialogFragment extends SherlockDialogFragment {
}

package app.profile;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.shopmetrics.mobiaudit.R;

/**
 * Fills a profile form's fields from what the screen was given.
 */
public class FormFieldBinder {

	/**
	 * Puts the url, when given, in the form's url field.
	 */
	public void bind(View root, Fragment fragment, String url) {

		if (url != null) {

			((EditText) root.findViewById(R.id.url_edittext)).setText(url);

		}

	}

}

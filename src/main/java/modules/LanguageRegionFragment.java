/*
 * Builds a single-choice list of the languages found in the app's asset locales, each named in its
 * own language, with a first row for the system language. Tapping a row sets the application
 * locales to that row's language tag. The row checked at start comes from the first of the current
 * application locales.
 */
package modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.zendelix.showcase.framework.BaseModuleFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** Lets the user pick the app language among those the app ships; the first entry follows the system. */
public class LanguageRegionFragment extends BaseModuleFragment {

    public static LanguageRegionFragment newInstance() {
        return new LanguageRegionFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TreeSet<String> languages = new TreeSet<>();
        // Keeps only the language part of each asset locale, so the TreeSet merges tags such as
        // "de-AT" and "de-DE" into one sorted "de".
        for (String tag : requireContext().getAssets().getLocales())
            if (!tag.isEmpty()) languages.add(Locale.forLanguageTag(tag).getLanguage());
        List<String> tags = new ArrayList<>(languages);
        // The empty tag at index 0 is the system row, and it keeps tags and names index-aligned
        // with the list rows.
        tags.add(0, "");
        List<String> names = new ArrayList<>();
        for (String tag : tags)
            names.add(tag.isEmpty() ? Locale.getDefault().getDisplayLanguage() + " (system)"
                    : Locale.forLanguageTag(tag).getDisplayLanguage(Locale.forLanguageTag(tag)));

        ListView list = new ListView(requireContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, names));
        String current = AppCompatDelegate.getApplicationLocales().toLanguageTags();
        // With current locales "de-AT,en", the first tag gives "de" and its row is checked; a
        // language not in the list gives index -1, which falls back to row 0.
        list.setItemChecked(Math.max(0, tags.indexOf(current.isEmpty() ? "" : Locale.forLanguageTag(current.split(",")[0]).getLanguage())), true);
        list.setOnItemClickListener((parent, view, position, id) ->
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tags.get(position))));
        registerContentView(list);
        return list;
    }
}

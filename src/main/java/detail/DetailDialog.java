package detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.detail.WizardPage;
import app.dialog.BaseDialogFragment;
import appnavigation.ModuleNavigator;
import com.zendelix.showcase.framework.BaseModuleFragment;

/**
 * Shows one or more pages (tutorial wizard or popup) one after another. The button of the last
 * page runs its action (open the survey link, show the pro offer). The parent hears of the
 * closing through {@link Listener}.
 */
public class DetailDialog extends BaseDialogFragment {

    public interface Listener {
        void onDialogDismissed(@NonNull DetailDialog dialog);
    }

    private static final String ARG_PAGES = "pages", STATE_PAGE = "page";
    private int mPage;

    public static DetailDialog newInstance(List<WizardPage.Item> items) {
        ArrayList<Bundle> pages = new ArrayList<>();
        for (WizardPage.Item item : items) {
            Bundle page = new Bundle();
            page.putString("title", item.getSnippet() != null ? item.getSnippet().getTeaserTitle() : item.getTitle());
            page.putString("text", item.getSnippet() != null ? item.getSnippet().getTeaserText() : null);
            page.putString("action", item.getAction().name());
            if (item.getArgs() != null) page.putString("url", item.getArgs().getString("url"));
            pages.add(page);
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PAGES, pages);
        DetailDialog dialog = new DetailDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private List<Bundle> pages() {
        List<Bundle> pages = requireArguments().getParcelableArrayList(ARG_PAGES);
        return pages != null ? pages : new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) mPage = savedInstanceState.getInt(STATE_PAGE);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(" ")
                .setMessage(" ")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(d -> {
            showPage(dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (mPage < pages().size() - 1) {
                    mPage++;
                    showPage(dialog);
                } else {
                    runAction(pages().get(mPage));
                    dismiss();
                }
            });
        });
        return dialog;
    }

    private void showPage(AlertDialog dialog) {
        if (pages().isEmpty()) return;
        Bundle page = pages().get(mPage);
        dialog.setTitle(page.getString("title"));
        dialog.setMessage(page.getString("text"));
    }

    private void runAction(Bundle page) {
        WizardPage.Action action = WizardPage.Action.valueOf(page.getString("action"));
        if (action == WizardPage.Action.OPEN_SURVEY && page.getString("url") != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getString("url"))));
        } else if (action == WizardPage.Action.BECOME_PRO && getParentFragment() instanceof BaseModuleFragment) {
            ModuleNavigator.showPaywall((BaseModuleFragment) getParentFragment(), "tag_paywall_dialog");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, mPage);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragment() instanceof Listener) ((Listener) getParentFragment()).onDialogDismissed(this);
    }
}

/*
 * Shows the stored profiles in a dialog, with the active profile first, and forwards the user's
 * choices to a SwitcherListener. newInstance packs the texts into fragment arguments, and
 * onCreateDialog sizes the window and records its width. onCreateView runs after the dialog
 * exists: it fills the header and button and hands the list to setupProfileList. ProfileAdapter
 * draws the rows and reports clicks through its AdapterListener, which setupProfileList turns into
 * host calls, a confirmation alert and dismissal.
 */
package app.profiles;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shopmetrics.mobiaudit.AppSession;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.ProfileDatabase;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import ui.AlertBuilder;
import localization.StringCatalog;

import java.util.ArrayList;

public class ProfileSwitcherDialog extends DialogFragment {

    /**
     * Host callbacks, each given this dialog. onProfileSelected fires only for a profile that is
     * not already active. onProfileDeleted fires from the delete alert's listener.
     */
    public interface SwitcherListener {
        void onProfileSelected(ProfileSwitcherDialog dialog, String profileId);

        void onAddProfile(ProfileSwitcherDialog dialog);

        void onProfileDeleted(ProfileSwitcherDialog dialog, String profileId);
    }

    /**
     * Binds Profile rows to the list. It keeps the list passed to setProfiles rather than a copy,
     * so the dialog removes a profile from that same list and then calls removeProfile to update
     * the view.
     */
    private static class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
        private ArrayList<Profile> profiles = new ArrayList<Profile>();
        /**
         * Null until setListener is called; both click handlers check it, so clicks before then do
         * nothing.
         */
        private AdapterListener listener;

        public ProfileAdapter() {
        }

        public void setListener(AdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView attaches the row itself; parent is still
            // given so the row's layout parameters are built for it.
            LinearLayout profileItem = (LinearLayout) li.inflate(R.layout.fragment_profile_item, parent, false);
            return new ProfileViewHolder(profileItem);
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            final Profile profile = this.profiles.get(position);
            final ProfileStore profileStore = ProfileStore.getInstance();

            holder.urlView.setText(profile.getUrlShort());
            holder.usernameView.setText(profile.getUsername());

            // Only the active profile's row gets the label and the layout check below; a row
            // rebound to another profile hides the label and lays out in a line again.
            if (profileStore.isActive(profile)) {
                holder.activeLabel.setText(StringCatalog.getInstance().getString("active_account"));
                holder.activeLabel.setVisibility(View.VISIBLE);

                // The label's height is known only after layout, so a one-time global layout
                // listener compares it with the username's height once the row has been measured.
                holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A label taller than the username moves to its own line. For example, a
                        // label laid out at 80 px beside a 40 px username switches the row to a
                        // column, while equal heights leave it in a line.
                        if (holder.activeLabel.getHeight() > holder.usernameView.getHeight()) {
                            // Switch to a column layout
                            holder.textContainer.setOrientation(LinearLayout.VERTICAL);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            lp.setMargins(0, 0, 0, 0);
                            holder.activeLabel.setLayoutParams(lp);
                        }

                        // The listener removes itself after its first pass, so it does not run on
                        // every later layout of the row or pile up each time the row is bound
                        // again.
                        holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            } else {
                holder.activeLabel.setVisibility(View.GONE);
                holder.textContainer.setOrientation(LinearLayout.HORIZONTAL);
            }

            // The profile id rides on the row's tag and is read back on click; the listener is
            // replaced on each bind, so it belongs to the profile bound last.
            holder.itemView.setTag(profile.getId());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String profileId = (String) v.getTag();
                    if (ProfileAdapter.this.listener != null && position != RecyclerView.NO_POSITION) {
                        ProfileAdapter.this.listener.onProfileSelected(profileId);
                    }
                }
            });

            holder.deleteButton.setTag(profile.getId());
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String profileId = (String) v.getTag();

                    if (ProfileAdapter.this.listener != null && position != RecyclerView.NO_POSITION) {
                        ProfileAdapter.this.listener.onDeleteRequested(profileId, position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.profiles.size();
        }

        public void setProfiles(ArrayList<Profile> profiles) {
            this.profiles = profiles;
        }

        /**
         * Only notifies, so the caller must remove the item from the list first.
         * notifyItemRangeChanged rebinds the rows from position on, which refreshes the positions
         * their click listeners captured. For example, removing index 1 of three profiles leaves
         * two, and the row that was at 2 is rebound with position 1.
         */
        public void removeProfile(int position) {
            this.notifyItemRemoved(position);
            this.notifyItemRangeChanged(position, this.profiles.size());
        }

        /**
         * Looks up the row's child views once, so each bind sets text and listeners without
         * searching the view tree.
         */
        public class ProfileViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final TextView urlView;
            public final TextView usernameView;
            public final TextView activeLabel;
            public final LinearLayout textContainer;
            public final ImageView deleteButton;

            public ProfileViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                this.urlView = (TextView) itemView.findViewById(R.id.profileListItemUrl);
                this.textContainer = (LinearLayout) itemView.findViewById(R.id.profileTextContainer);
                this.usernameView = (TextView) itemView.findViewById(R.id.profileListItemUsername);
                this.activeLabel = (TextView) itemView.findViewById(R.id.profileListItemActive);
                this.deleteButton = (ImageView) itemView.findViewById(R.id.profileListItemDelete);
            }
        }

        /**
         * Row events in terms of profile ids; setupProfileList implements it to act on the dialog.
         */
        public interface AdapterListener {
            void onProfileSelected(String profileId);

            void onDeleteRequested(String profileId, int position);
        }
    }

    /**
     * A no-op default, so handlers can call the listener without a null check when neither a
     * target fragment nor the host implements SwitcherListener.
     */
    private SwitcherListener listener = new SwitcherListener() {
        @Override
        public void onProfileSelected(ProfileSwitcherDialog dialog, String profileId) {
        }

        @Override
        public void onAddProfile(ProfileSwitcherDialog dialog) {
        }

        @Override
        public void onProfileDeleted(ProfileSwitcherDialog dialog, String profileId) {
        }
    };

    private int dialogWidth;

    /**
     * The arguments live in a Bundle so they survive the fragment being recreated. Any of the
     * three may be null: onCreateView then hides the title or message, or uses a default button
     * text.
     */
    public static ProfileSwitcherDialog newInstance(String title, String message, String addProfileButtonText) {
        final Bundle args = new Bundle();
        args.putString("ARG_TITLE", title);
        args.putString("ARG_MESSAGE", message);
        args.putString("ARG_ADD_PROFILE_BUTTON_TEXT", addProfileButtonText);

        final ProfileSwitcherDialog fragment = new ProfileSwitcherDialog();
        fragment.setArguments(args);

        return fragment;
    }

    private void setupProfileList(RecyclerView recyclerView, final ArrayList<Profile> profiles, final ProfileAdapter profileAdapter) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.requireActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Wire up the data itself.
        profileAdapter.setProfiles(profiles);

        // Wire up the click listener.
        profileAdapter.setListener(new ProfileAdapter.AdapterListener() {
            @Override
            public void onProfileSelected(String profileId) {
                final ProfileStore profileStore = ProfileStore.getInstance();
                final Profile profile = profileStore.getProfile(profileId);
                final boolean isActive = profileStore.isActive(profile);

                if (!isActive) {
                    ProfileSwitcherDialog.this.listener.onProfileSelected(ProfileSwitcherDialog.this, profileId);
                }

                ProfileSwitcherDialog.this.dismiss();
            }

            @Override
            public void onDeleteRequested(final String profileId, final int position) {
                final ProfileStore profileStore = ProfileStore.getInstance();
                final Profile profile = profileStore.getProfile(profileId);

                final StringCatalog catalog = StringCatalog.getInstance();
                final AlertBuilder alert = AlertBuilder.newInstance();
                alert.setTitle(catalog.getString("log_out"));

                ProfileDatabase profileDatabase = ProfileDatabase.getInstance();
                boolean unsavedChanges = profileDatabase.hasUnsynchronizedData(profileId);

                String message;
                if (unsavedChanges) {
                    message = catalog.getString("warning_logout_lose_data");
                } else {
                    message = catalog.getString("alert_delete_profile");
                    // %profile% in the catalog text is replaced by the username, so "Delete
                    // %profile%?" with user1 becomes "Delete user1?".
                    message = message.replace("%profile%", profile.getUsername());
                }

                alert.setMessage(message);
                alert.setPositiveText(catalog.getString("discard"));
                alert.setNegativeText(catalog.getString("button_cancel"));

                AlertBuilder.setListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProfileSwitcherDialog.this.listener.onProfileDeleted(ProfileSwitcherDialog.this, profileId);
                        // The list entry must go before removeProfile is called, because that
                        // method only notifies the view and reads the list size.
                        profiles.remove(position);
                        profileAdapter.removeProfile(position);
                    }
                });

                alert.show(ProfileSwitcherDialog.this.getFragmentManager(), "confirmDialog");
            }
        });

        // Set the adapter
        recyclerView.setAdapter(profileAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment targetFragment = this.getTargetFragment();

        if (targetFragment != null && targetFragment instanceof SwitcherListener) {
            this.listener = (SwitcherListener) targetFragment;
        } else if (context instanceof SwitcherListener) {
            this.listener = (SwitcherListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppSession.getInstance().prepareDialog();

        Dialog dialog = new AppCompatDialog(this.requireActivity(), R.style.AppCompatAlertDialogStyle);
        int desiredWidth = this.getResources().getDimensionPixelSize(R.dimen.dialog_max_width);
        // 90% of the window width, capped at the configured maximum
        int maxWidth = (int) (this.requireActivity().getWindow().getDecorView().getWidth() * 0.9);

        // The smaller value wins: a 1080 px decor view gives 972, and a 600 px dialog_max_width
        // then brings it down to 600.
        if (maxWidth > desiredWidth) {
            maxWidth = desiredWidth;
        }

        dialog.getWindow().setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.dialogWidth = maxWidth;

        // Hides the dialog's own button row if its layout has one; the add button sits in the
        // content view instead.
        final View buttonPanel = dialog.findViewById(R.id.buttonPanel);
        if (buttonPanel != null) {
            buttonPanel.setVisibility(View.GONE);
        }

        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().setCanceledOnTouchOutside(true);

        final String titleValue = this.getArguments().getString("ARG_TITLE");
        final String messageValue = this.getArguments().getString("ARG_MESSAGE");
        final String addProfileButtonText = this.getArguments().getString("ARG_ADD_PROFILE_BUTTON_TEXT");

        View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
        Button addProfileButton = (Button) view.findViewById(R.id.detailsAddAccount);
        TextView title = (TextView) view.findViewById(R.id.dialogTitle);
        TextView message = (TextView) view.findViewById(R.id.dialogMessage);

        if (titleValue != null) {
            title.setText(titleValue);
        } else {
            title.setVisibility(View.GONE);
        }

        if (messageValue != null) {
            message.setText(Html.fromHtml(messageValue));
        } else {
            message.setVisibility(View.GONE);
        }

        addProfileButton.setText(addProfileButtonText != null ? addProfileButtonText
                : StringCatalog.getInstance().getString("ma_add_account"));
        addProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileSwitcherDialog.this.listener.onAddProfile(ProfileSwitcherDialog.this);
                ProfileSwitcherDialog.this.dismiss();
            }
        });

        ProfileStore profileStore = ProfileStore.getInstance();
        ArrayList<Profile> profiles = profileStore.getProfiles();
        final Profile activeProfile = profileStore.getActiveProfile();

        // The active profile is listed first
        if (activeProfile != null) {
            // Moves the active profile to the front by removing it and inserting it at 0; for
            // example, [A, B, C] with C active becomes [C, A, B]. remove finds it by equals.
            profiles.remove(activeProfile);
            profiles.add(0, activeProfile);
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.detailsContainer);
        ProfileAdapter profileAdapter = new ProfileAdapter();

        this.setupProfileList(recyclerView, profiles, profileAdapter);

        // dialogWidth is already set here because onCreateDialog runs before onCreateView.
        title.setWidth(this.dialogWidth);

        return view;
    }

}

package com.torteren.study.android.apps.socialauth.choicelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.torteren.study.android.apps.socialauth.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import javax.annotation.Nullable;

/**
 * Populates a {@link ListView} with a provided list of {@link DisplayableContact contacts}.
 *
 * @param <T> the type of contacts that will be added to the adapter.
 */
public class SelectContactsAdapter<T extends SelectContactsAdapter.DisplayableContact> extends ArrayAdapter<T>
    implements AdapterView.OnItemClickListener {
    /**
     * Log tag for errors raised while loading contact photos.
     */
    private static final String TAG = "SelectContactsAdapter";

    /** Contract for a contact to be displayed in this Adapter. */
    public interface DisplayableContact {

        /** Returns the name to be displayed for this contact. */
        String getDisplayName();

        /** Returns the contact's uri. */
        Uri getContactUri();

        /** Returns the lookup key to represent this contact within an adapter. */
        String getLookupKey();
    }

    /** Listener to receive events notifying of changes to the adapter. */
    public interface SelectionListener {
        /**
         * Invoked when the selected contacts have changed. The selected contacts list can be
         * retrieved via {@link SelectContactsAdapter#getSelectedContacts()}.
         */
        void onSelectionChanged();
    }

    /**
     * Selection is tracked by lookup key rather than by row position, so it survives reordering or
     * reloading of the backing list.
     */
    private final HashSet<String> selectedContacts;
    private final SelectionListener listener;
    private final Bitmap defaultContactPhoto;
    private final ListView listView;

    /**
     * Installs itself as the list's adapter and item click listener. A null listener means
     * selection changes notify nobody.
     */
    public SelectContactsAdapter(Context context, ListView listView,
        @Nullable SelectionListener listener) {
        super(context, R.layout.contact_row);
        this.listView = Preconditions.checkNotNull(listView);
        this.listView.setAdapter(this);
        this.listView.setOnItemClickListener(this);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        selectedContacts = new HashSet<String>();
        this.listener = listener;
        this.defaultContactPhoto = BitmapFactory.decodeResource(context.getResources(),
            R.drawable.ic_contact_picture);
    }

    /**
     * Sets whether or not the contact with the given lookup key should be considered selected.
     *
     * @param lookupKey the lookup key for the contact that has been changed
     * @param isSelected whether or not the contact should be selected
     */
    public void setSelected(String lookupKey, boolean isSelected) {
        if (isSelected) {
            selectedContacts.add(lookupKey);
        } else {
            selectedContacts.remove(lookupKey);
        }

        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * Returns a copy, so later selection changes do not show up in the returned set.
     */
    public ImmutableSet<String> getSelectedContacts() {
        return ImmutableSet.copyOf(selectedContacts);
    }

    /**
     * Removes any selected contacts that are not in the current backing list.
     */
    public void clearInvalidSelectedContacts() {
        // Copying into a set keeps retainAll from scanning a list for every selected key.
        ImmutableSet<String> shown = ImmutableSet.copyOf(getShownLookupKeys());
        selectedContacts.retainAll(shown);
    }

    public ImmutableList<T> getShownContacts() {
        ImmutableList.Builder<T> dataBuilder = ImmutableList.builder();
        for (int i = 0; i < getCount(); i++) {
            dataBuilder.add(getItem(i));
        }
        return dataBuilder.build();
    }

    public ImmutableList<String> getShownLookupKeys() {
        return ImmutableList.copyOf(Lists.transform(getShownContacts(),
            new Function<T, String>() {
                @Override
                public String apply(T details) {
                    return details.getLookupKey();
                }
            }));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A click toggles the contact, and the row's checked state is set to match the key set.
        final String selectedContact = getItem(position).getLookupKey();
        final boolean isSelected = !selectedContacts.contains(selectedContact);
        setSelected(selectedContact, isSelected);
        listView.setItemChecked(position, isSelected);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext())
                .inflate(R.layout.contact_row, parent, false);
        } else {
            view = convertView;
        }

        final T data = getItem(position);

        final TextView displayName = (TextView) view.findViewById(R.id.display_name);
        displayName.setText(data.getDisplayName());

        ImageView imageView = (ImageView) view.findViewById(R.id.contact_image);
        // The photo is decoded again on every bind, on the calling thread.
        imageView.setImageBitmap(getContactThumbnailPhoto(data.getContactUri()));

        // Rows are recycled, so the checked state is reapplied from the key set every time a row
        // is bound.
        listView.setItemChecked(position, selectedContacts.contains(data.getLookupKey()));

        return view;
    }

    /**
     * Returns the contact's photo, or the default picture when there is no photo stream or it
     * cannot be decoded.
     */
    private Bitmap getContactThumbnailPhoto(Uri contactUri) {
        InputStream photoStream = null;
        try {
            photoStream = ContactsContract.Contacts.openContactPhotoInputStream(
                getContext().getContentResolver(), contactUri);
        } catch (IllegalArgumentException unused) {
            // No photo stream; the default photo is used instead.
        }
        final Bitmap photo = MoreObjects.firstNonNull(BitmapFactory.decodeStream(photoStream),
            defaultContactPhoto);
        // A failed close is only logged; the decoded photo is still returned.
        if (photoStream != null) {
            try {
                photoStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error when closing photo stream", e);
            }
        }
        return photo;
    }
}

/*
 * Shows stored call records as RecyclerView rows and wires up each row's call button and options
 * menu. onBindViewHolder hands each holder to bindCallRow. bindCallRow picks a display name: the
 * record's own name, else a contacts match from findContactName, else the bare number. It then
 * reads the number's last-modified time and reminder time from the adapter's Room database. The
 * options menu can delete a number's entries, edit its comment, save it as a contact, open a
 * WhatsApp link, share its details or start an SMS. Deletes go through the database held in
 * NewContactsFragment and also remove the row from the adapter's own list.
 */
package mukesh.call;

import android.Manifest;
import android.app.Activity;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<CallRecord> calls;
    /**
     * Opened in the constructor and handed to every holder for the per-row date and reminder
     * reads; the delete actions use a different instance.
     */
    private CallDatabase historyDatabase;

    // Parameter is the data that is populated into the views
    CallHistoryAdapter(Context context, List<CallRecord> calls) {
        this.context = context;
        this.calls = calls;
        // Each adapter opens its own Room instance on the "calldb" file with main-thread queries
        // allowed, because bindCallRow reads from it synchronously while binding; the version 1 to
        // 2 migration is registered for older files.
        historyDatabase = Room.databaseBuilder(context, CallDatabase.class,
                "calldb").allowMainThreadQueries().addMigrations(CallDatabase.MIGRATION_1_2).build();
    }

    // Looks up the contact name for a number; empty when contacts may not be read
    private String findContactName(Context context, String number) {
        // Stays null when no contact row matches, which callers treat the same as the empty string
        // returned without permission.
        String name = null;
        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        // Queries every phone row of every contact with no selection, so each lookup scans the
        // table until the first match.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone
                .CONTENT_URI, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String contactName = cursor.getString(cursor.
                        getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String contactNumber = cursor.getString(cursor.
                        getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // PhoneNumberUtils.compare ignores formatting such as dashes and spaces, so
                // "555-1234" and "5551234" count as equal; the first matching row wins.
                if (PhoneNumberUtils.compare(contactNumber, number)) {
                    name = contactName;
                    break;
                }
            }
        }
        // Closed after the loop, including when the loop ended early at a match.
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    // Inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCallViewHolder(parent, viewType);
    }

    // Binds the data to each row layout
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createCallViewHolder is this adapter's only holder factory and
        // always returns a CallViewHolder.
        bindCallRow((CallViewHolder) holder, position);
    }

    // total number of calls
    @Override
    public int getItemCount() {
        return calls.size();
    }

    // Replaces the list with the given calls and refreshes the view.
    public void updateCalls(List<CallRecord> callList) {
        // A new list is built rather than keeping the caller's, so later changes to callList do
        // not alter the rows; notifyDataSetChanged then rebinds every row.
        calls = new ArrayList<>();
        calls.addAll(callList);
        notifyDataSetChanged();
    }

    // This method binds(attach) and configures data and listener for each row
    public void bindCallRow(final CallViewHolder holder, int position) {
        // The holder's current adapter position is used instead of the position argument; it is
        // captured here and reused later by the delete actions.
        final int itemPosition = holder.getAdapterPosition();
        final CallRecord record = calls.get(itemPosition);
        final String number = record.getNumber();
        final String name = record.getName();
        // The label is shown as is, with no null or empty check.
        holder.commentView.setText(record.getLabel());

        // Name order is the record's stored name, then a contacts lookup, then the bare number; a
        // nameless record whose number matches a saved contact shows that contact's name.
        if (name != null && !name.isEmpty()) {
            holder.nameView.setText(name);
        } else {
            String contactName = findContactName(context, number);
            if (contactName != null && !TextUtils.isEmpty(contactName)) {
                holder.nameView.setText(contactName);
            } else {
                holder.nameView.setText(number);
            }
        }

        // create intent for calling.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + record.getNumber()));
                // Without CALL_PHONE the click only requests it with code 1111 and returns, so
                // this tap places no call; the cast requires context to be an Activity.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 1111);
                    return;
                }
                context.startActivity(intent);
            }
        });

        // show the options menu for the row
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu(context, holder.optionsButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu, popup.getMenu());

                // These two items of the shared popup_menu are hidden for call rows, and the rest
                // stay available.
                popup.getMenu().findItem(R.id.add_spam_id).setVisible(false);
                popup.getMenu().findItem(R.id.add_comment).setVisible(false);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String contactName = null;
                        Intent intent;
                        switch (item.getItemId()) {
                            case R.id.comment_delete:
                                // delete the entry from room
                                if (calls.size() == 0) {
                                    return true;
                                }
                                // Every stored entry with this number is deleted, not just this
                                // row. The database used is the one NewContactsFragment holds, not
                                // the adapter's.
                                NewContactsFragment.database.getCallLogDao().deleteByNumber(record.getNumber());
                                // The entry at the position captured at bind time is removed, then
                                // the RecyclerView is told of the removal and of the shifted rows
                                // after it, followed by a full refresh.
                                calls.remove(itemPosition);
                                notifyItemRemoved(itemPosition);
                                notifyItemRangeChanged(itemPosition, calls.size());
                                notifyDataSetChanged();
                                Toast.makeText(context, R.string.deleted_successfully,
                                        Toast.LENGTH_SHORT).show();
                                return true;
                            case R.id.comment_edit:
                                // open the comment editor for this number
                                intent = new Intent(context, CommentCalls.class);
                                // The number is always passed; a name is added only when one is
                                // known, with the stored name taking precedence over a contacts
                                // match.
                                intent.putExtra("number", number);
                                if (name != null && !name.isEmpty()) {
                                    intent.putExtra("name", name);
                                    context.startActivity(intent);
                                    return true;
                                }
                                contactName = findContactName(context, number);
                                if (contactName != null && !TextUtils.isEmpty(contactName)) {
                                    intent.putExtra("name", contactName);
                                }
                                context.startActivity(intent);
                                return true;
                            case R.id.save_contact:
                                // When no contact matches, EXTRA_FORCE_CREATE opens the create
                                // form directly instead of first asking the user.
                                intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + number));
                                intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                                context.startActivity(intent);
                                return true;
                            case R.id.comment_whatsapp:
                                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                                String formattedNumber = null;
                                Phonenumber.PhoneNumber phoneNumber = null;
                                try {
                                    // The region comes from CountryCodeUtils, the SIM country, or
                                    // from the device locale when that is null; it decides how a
                                    // number without a leading + is read.
                                    String countryCode = CountryCodeUtils.getCountryCode(context);
                                    if (countryCode == null) {
                                        countryCode = Locale.getDefault().getCountry();
                                    }
                                    phoneNumber = phoneNumberUtil.parse(number, countryCode);
                                } catch (NumberParseException e) {
                                    e.printStackTrace();
                                }
                                // If parsing fails, formattedNumber stays null and no link is
                                // opened.
                                if (phoneNumber != null) {
                                    // E.164 is a + followed by the country code and national
                                    // number, with no spaces or punctuation.
                                    formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                                }
                                if (formattedNumber != null) {
                                    // wa.me expects digits only, so the + is dropped: "5551234567"
                                    // parsed with region US gives "+15551234567", which opens
                                    // wa.me/15551234567.
                                    formattedNumber = formattedNumber.replace("+", "");
                                } else {
                                    return true;
                                }
                                Uri uriUrl = Uri.parse("https://wa.me/"+formattedNumber);
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                context.startActivity(launchBrowser);
                                return true;
                            case R.id.share_comment:
                                // get label and name first, then share.
                                String label;
                                label = record.getLabel();
                                contactName = name;
                                String text = null;
                                // A missing or empty name triggers the lookup, and "N/A" is
                                // shared when it finds none or contacts may not be read.
                                if (TextUtils.isEmpty(contactName)) {
                                    contactName = findContactName(context, number);
                                    if (TextUtils.isEmpty(contactName)) {
                                        contactName = "N/A";
                                    }
                                }
                                // A nameless record with no matching contact and label "call back"
                                // shares three lines: "Name: N/A", then "Number: " with the
                                // number, then "Comment: call back".
                                text = "Name: " + contactName + "\nNumber: " + number + "\nComment: " + label;
                                Intent emailShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailShareIntent.setType("text/plain");
                                emailShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.contact_details));
                                emailShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                // createChooser shows the app picker every time rather than a
                                // remembered default.
                                context.startActivity(Intent.createChooser(emailShareIntent, context.getString(R.string.share_via)));
                                return true;
                            case R.id.comment_sms:
                                String dialNumber = record.getNumber();
                                // Uri.fromParts builds an sms: URI with the number encoded, which
                                // opens a messaging app addressed to it.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", dialNumber, null)));
                                return true;
                            case R.id.remove_spam_id:
                                // Same removal as comment_delete, differing only in the message
                                // shown.
                                if (calls.size() == 0) {
                                    return true;
                                }
                                NewContactsFragment.database.getCallLogDao().deleteByNumber(record.getNumber());
                                calls.remove(itemPosition);
                                notifyItemRemoved(itemPosition);
                                notifyItemRangeChanged(itemPosition, calls.size());
                                notifyDataSetChanged();
                                Toast.makeText(context, R.string.spam_removed_successfully,
                                        Toast.LENGTH_SHORT).show();
                                return true;
                            default:
                                return true;
                        }
                    }
                });
                // show the menu through a helper so that item icons are displayed
                MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), holder.optionsButton);
                // The cast to MenuBuilder relies on the support PopupMenu backing its menu with
                // that class; the helper anchors the menu to the options button just as the popup
                // would.
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });

        // The adapter's Room instance is queried on the UI thread for every bind.
        long lastModified = holder.database.getCallLogDao().getModifiedOn(number);
        // The pattern gives the weekday, 12-hour time with AM/PM, then day-month and a two-digit
        // year; the value from getModifiedOn is formatted as epoch milliseconds.
        SimpleDateFormat formattedDate = new SimpleDateFormat("EEE h:mm a dd-MM-yy", Locale.getDefault());
        String strDate = formattedDate.format(lastModified);
        // The label string and the date are joined with no separator, so any space must be part of
        // last_modified_on.
        holder.lastModifiedView.setText(String.format("%s%s", context.getString(R.string.last_modified_on), strDate));

        long reminderTime = holder.database.getCallLogDao().getReminderTime(number);
        // A reminder time of 0 means none is set; GONE also frees the icon's space in the row.
        if (reminderTime == 0) {
            holder.reminderIcon.setVisibility(View.GONE);
        } else {
            holder.reminderIcon.setVisibility(View.VISIBLE);
        }
    }

    // This method creates and fetches the layout to be used for row
    public CallViewHolder createCallViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so that the layout's params are applied.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_read_db, parent, false);
        return new CallViewHolder(row);
    }

    // the below class creates the row layout definition and it's member element, object and heirarchy
    public class CallViewHolder extends RecyclerView.ViewHolder {
        PhoneNumberUtil phoneUtil;
        CallDatabase database;
        Phonenumber.PhoneNumber numberInfo = null;

        TextView nameView;
        TextView commentView;
        ImageView callButton;
        ImageView optionsButton;
        ImageView reminderIcon;
        LinearLayout numberAndCommentLayout;
        TextView lastModifiedView;

        CallViewHolder(View itemView) {
            super(itemView);
            // Every row view is looked up once here, so binding does not repeat findViewById.
            nameView = itemView.findViewById(R.id.row_number);
            commentView = itemView.findViewById(R.id.row_comment);
            callButton = itemView.findViewById(R.id.row_call);
            optionsButton = itemView.findViewById(R.id.row_options);
            reminderIcon = itemView.findViewById(R.id.added_reminder);
            numberAndCommentLayout = itemView.findViewById(R.id.number_and_comment);
            lastModifiedView = itemView.findViewById(R.id.row_last_modified);

            // Every holder uses the adapter's one database over the "calldb" file.
            database = historyDatabase;

            phoneUtil = PhoneNumberUtil.getInstance();
        }
    }
}

/*
 * Binds rows of call records into a RecyclerView list and wires up each row's actions. For every
 * position, bindCallItem works out a display name: the record's cached name, or else the first
 * matching device contact. It looks up any stored comment for the E.164 form of the number in the
 * database held by NewContactsFragment, then picks the avatar, call-type icon and timestamp to
 * show. Each row's call button dials the number, and its options menu offers SMS, saving a
 * contact, adding a comment, opening a WhatsApp chat, or marking the number as spam through
 * markAsSpam. Dialing and spam marking need the context to be an Activity.
 */
package mukesh.call;

import android.Manifest;
import android.app.Activity;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CallLogAdapter extends RecyclerView.Adapter {

    /**
     * Cast to Activity in markAsSpam and in the call button's permission request, so it must be an
     * Activity when those run.
     */
    private Context context;
    /**
     * This is the same list object the owning fragment refills before calling
     * notifyDataSetChanged; the adapter reads it directly and never copies it.
     */
    private List<CallRecord> callRecords;
    /**
     * Scanned in order while binding, to name calls that have no cached name; numbers are matched
     * with PhoneNumberUtils.compare rather than by exact string.
     */
    private List<Contact> contacts;

    CallLogAdapter(Context context, List<CallRecord> callRecords, List<Contact> contacts) {
        this.context = context;
        this.callRecords = callRecords;
        this.contacts = contacts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only one row type exists, so viewType plays no part in choosing the layout.
        return createCallViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds CallViewHolder instances.
        CallViewHolder viewHolder = (CallViewHolder) holder;
        bindCallItem(viewHolder, position);
    }

    /**
     * Holds the row's views, found once when the holder is created, plus a parser and the last
     * parsed number, which bindCallItem overwrites on every bind.
     */
    class CallViewHolder extends RecyclerView.ViewHolder {

        PhoneNumberUtil phoneUtil;
        Phonenumber.PhoneNumber parsedNumber = null;
        TextView numberOrName;
        TextView onlyNumber;
        TextView dateTime;
        TextView iconText;
        ImageView callTypeIcon;
        LinearLayout mainDetails;
        ImageView callButton;
        ImageView optionsButton;

        CallViewHolder(View itemView) {
            super(itemView);
            numberOrName = itemView.findViewById(R.id.number_or_name);
            dateTime = itemView.findViewById(R.id.date_time);
            iconText = itemView.findViewById(R.id.circular_icon_text);
            callTypeIcon = itemView.findViewById(R.id.call_type_icon);
            onlyNumber = itemView.findViewById(R.id.only_number);
            mainDetails = itemView.findViewById(R.id.list_item_main_details);
            callButton = itemView.findViewById(R.id.list_item_call);
            optionsButton = itemView.findViewById(R.id.list_item_options);
            phoneUtil = PhoneNumberUtil.getInstance();
        }

    }

    /**
     * Rejects a value only when it is made entirely of letters, or when its length falls outside 6
     * to 13 characters. For example, "12345" fails on length and "abcdef" fails the letter test,
     * while "+14155550123" (12 characters) passes. A mix such as "abc123" passes the letter test,
     * because the pattern has to match the whole string.
     */
    private boolean isPhoneNumber(String phoneNumber) {
        boolean isNumber = !Pattern.matches("[a-zA-Z]+", phoneNumber);
        return isNumber && phoneNumber.length() >= 6 && phoneNumber.length() <= 13;
    }

    /**
     * Normalises the number to E.164, then does one of two things: it reports that the number is
     * already marked, or it stores a new record labelled with the spam string, opens MainActivity
     * and finishes the current Activity.
     */
    private void markAsSpam(String phoneNumber) {
        String commentForSpam = context.getString(R.string.spam_caller);
        String predefinedRegionCode = null;
        String spamPhoneNumber;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Values that fail the length or letter check, or that cannot be parsed, return silently,
        // with no toast shown.
        if (!isPhoneNumber(phoneNumber.trim()))
            return;

        try {
            // The region tells the parser how to read a number that has no country prefix; the
            // device locale's country is used when the utility returns null or an empty string.
            predefinedRegionCode = CountryCodeUtils.getCountryCode(context);

            if (predefinedRegionCode == null || predefinedRegionCode.equals("")) {
                predefinedRegionCode = Locale.getDefault().getCountry();
            }

            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, predefinedRegionCode);
            spamPhoneNumber = (parsedNumber != null) ? phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
        } catch (NumberParseException e) {
            e.printStackTrace();
            return;
        }

        // This opens its own database instance on every call, closed once the lookup and insert
        // are done, and runs the query on the calling thread.
        CallDatabase database = Room.databaseBuilder(context, CallDatabase.class, "calldb").allowMainThreadQueries().addMigrations(CallDatabase.MIGRATION_1_2).build();

        // The lookup uses the normalised number, so differently written forms of one number map to
        // the same entry.
        String existingComment = database.getCallLogDao().getComment(spamPhoneNumber);

        // The stored comment is compared with the same spam string that is written as the label
        // below, so a number marked once is reported rather than inserted again.
        if (existingComment != null && existingComment.equals(context.getString(R.string.spam_caller))) {
            Toast.makeText(context, R.string.already_added_as_spam, Toast.LENGTH_SHORT).show();
        } else {
            CallRecord record = new CallRecord();
            record.setNumber(spamPhoneNumber);
            record.setLabel(commentForSpam);
            record.setCreatedAt(System.currentTimeMillis());
            record.setUpdatedAt(System.currentTimeMillis());
            database.getCallLogDao().insert(record);
            Toast.makeText(context, R.string.added_as_spam, Toast.LENGTH_SHORT).show();

            // Starts a fresh MainActivity and finishes the current one; the cast requires the
            // context to be an Activity.
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);
            ((Activity) context).finish();
        }
        // Reached from both branches, so this per-call database is closed whether or not a record
        // was inserted.
        database.close();
    }

    @Override
    public int getItemCount() {
        return callRecords.size();
    }

    public void bindCallItem(final CallViewHolder holder, int position) {
        CallRecord callRecord = callRecords.get(position);
        final String number = callRecord.getNumber();
        final String name = callRecord.getName();
        // A null cached name from the call log triggers the contact scan below.
        boolean isNameAbsent = name == null;

        try {
            // Unlike markAsSpam, only a null country code falls back to the locale; an empty one
            // is passed to the parser unchanged.
            String defaultCountryCode = CountryCodeUtils.getCountryCode(context);

            if (defaultCountryCode == null) {
                defaultCountryCode = Locale.getDefault().getCountry();
            }

            holder.parsedNumber = holder.phoneUtil.parse(number, defaultCountryCode);

        } catch (NumberParseException e) {
            e.printStackTrace();
            holder.parsedNumber = null;
        }

        // Null when parsing failed; the comment lookup below then runs with a null number.
        String phoneNumber = (holder.parsedNumber != null) ? holder.phoneUtil.format(holder.parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164) : null;

        // Reads through the static database opened in NewContactsFragment.onCreate, so that
        // fragment must have been created before any row is bound.
        String comment = NewContactsFragment.database.getCallLogDao().getComment(phoneNumber);
        String tempName = null;

        if (isNameAbsent) {
            boolean hasContact = false;

            // Linear scan in which the first contact that PhoneNumberUtils.compare treats as the
            // same number wins, so a number stored under two contacts shows the earlier one.
            for (int i = 0; i < contacts.size(); i++) {

                if (PhoneNumberUtils.compare(contacts.get(i).getNumber(), number)) {
                    tempName = contacts.get(i).getName();
                    hasContact = true;
                    break;
                }

            }

            // Rows are recycled, so every branch sets the secondary number's visibility, the icon
            // text and the icon background, replacing whatever an earlier row left there.
            if (hasContact) {
                holder.onlyNumber.setVisibility(View.VISIBLE);
                holder.onlyNumber.setText(number);
                // The avatar shows the upper-cased first character of the name; a name starting
                // with "r" shows "R".
                String firstAlphabet = tempName.substring(0, 1);
                holder.iconText.setText(firstAlphabet.toUpperCase());
                holder.numberOrName.setText(tempName);

                // An accent background marks a number that already has a stored comment; gray
                // means it has none.
                if (TextUtils.isEmpty(comment)) {
                    holder.iconText.setBackgroundResource(R.drawable.alphabet_bg_gray);
                } else {
                    holder.iconText.setBackgroundResource(R.drawable.alphabet_bg_accent);
                }

            } else {
                // An unknown number shows the raw number as the title, with a question-mark style
                // icon in place of a letter.
                holder.onlyNumber.setVisibility(View.GONE);
                holder.iconText.setText("");
                holder.numberOrName.setText(number);

                if (TextUtils.isEmpty(comment)) {
                    holder.iconText.setBackgroundResource(R.drawable.ic_help_outline_gray);
                } else {
                    holder.iconText.setBackgroundResource(R.drawable.ic_help_outline_accent);
                }

            }

        } else {
            // A cached name from the call log is used directly, with no contact scan.
            holder.onlyNumber.setVisibility(View.VISIBLE);
            holder.onlyNumber.setText(number);
            holder.numberOrName.setText(name);
            String firstAlphabet = name.substring(0, 1);
            holder.iconText.setText(firstAlphabet.toUpperCase());

            if (TextUtils.isEmpty(comment)) {
                holder.iconText.setBackgroundResource(R.drawable.alphabet_bg_gray);
            } else {
                holder.iconText.setBackgroundResource(R.drawable.alphabet_bg_accent);
            }

        }

        // Final copies for the anonymous listeners below; tempName is reassigned above, and
        // anonymous classes can only read final locals.
        final String finalTempName = tempName;
        final boolean finalIsNameAbsent = isNameAbsent;
        holder.mainDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Incoming and externally answered calls share one icon, while missed, voicemail, rejected
        // and blocked calls share another. Any other type clears the icon with resource 0, so a
        // recycled row does not keep an earlier row's icon.
        switch (callRecord.getType()) {

            case CallLog.Calls.INCOMING_TYPE:

            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:

                holder.callTypeIcon.setImageResource(R.drawable.ic_call_incoming);
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                holder.callTypeIcon.setImageResource(R.drawable.ic_call_outgoing);
                break;

            case CallLog.Calls.MISSED_TYPE:

            case CallLog.Calls.VOICEMAIL_TYPE:

            case CallLog.Calls.REJECTED_TYPE:

            case CallLog.Calls.BLOCKED_TYPE:
                holder.callTypeIcon.setImageResource(R.drawable.ic_call_missed);

                break;

            default:
                holder.callTypeIcon.setImageResource(0);
                break;
        }

        // Display date and time information
        long timestamp = callRecord.getDate();
        // Format the timestamp into a readable date and time string
        String formattedDateTime = new SimpleDateFormat("EEE h:mm a dd-MM-yy", Locale.getDefault()).format(new Date(timestamp));
        // The pattern gives the weekday abbreviation, the 12-hour time with its AM/PM marker, then
        // a two-digit day, month and year, using the default locale's names.
        holder.dateTime.setText(formattedDateTime);
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The intent is built from the raw number as it is stored in the call log, not
                // from the parsed form.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

                // Without CALL_PHONE, a tap only asks for the permission with request code 1111
                // and places no call; the user has to tap again once it is granted.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission not granted, request it
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 1111);
                } else {
                    context.startActivity(callIntent);
                }

            }
        });

        holder.optionsButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // A new menu is built on every tap, so the visibility changes below apply to that
                // showing only.
                PopupMenu popupMenu = new PopupMenu(context, holder.optionsButton);

                popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());

                // Customize menu item visibility

                MenuItem editCommentMenu = popupMenu.getMenu().findItem(R.id.comment_delete);

                // Four entries of the shared menu resource are hidden, so only the remaining
                // entries are shown; the switch below handles the remaining actions.
                editCommentMenu.setVisible(false);

                MenuItem shareCommentMenu = popupMenu.getMenu().findItem(R.id.share_comment);

                shareCommentMenu.setVisible(false);

                MenuItem removeSpamMenu = popupMenu.getMenu().findItem(R.id.remove_spam_id);

                removeSpamMenu.setVisible(false);

                MenuItem commentEditMenu = popupMenu.getMenu().findItem(R.id.comment_edit);

                commentEditMenu.setVisible(false);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override

                    public boolean onMenuItemClick(MenuItem item) {

                        Intent intent;

                        switch (item.getItemId()) {

                            case R.id.comment_sms:

                                // Opens the messaging app for the raw number through an sms: URI.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null)));

                                return true;

                            case R.id.save_contact:

                                intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + number));

                                // Forces the create screen even when the number already belongs to
                                // a contact.
                                intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);

                                context.startActivity(intent);

                                return true;

                            case R.id.add_spam_id:

                                // Every branch returns true, marking the click as handled.
                                markAsSpam(number);

                                return true;

                            case R.id.add_comment:

                                intent = new Intent(context, CommentCalls.class);

                                intent.putExtra("number", number);

                                // When the call log had no name, this passes the name found by the
                                // contact scan, which is null if no contact matched.
                                intent.putExtra("name", finalIsNameAbsent ? finalTempName : name);

                                context.startActivity(intent);

                                return true;

                            case R.id.comment_whatsapp:

                                // Parses the number again at click time, with the same null-only
                                // locale fallback as bindCallItem.
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                                Phonenumber.PhoneNumber parsedNumber = null;

                                String phoneNumber;

                                try {

                                    String defaultCountryCode = CountryCodeUtils.getCountryCode(context);

                                    if (defaultCountryCode == null) {

                                        defaultCountryCode = Locale.getDefault().getCountry();

                                    }

                                    parsedNumber = phoneUtil.parse(number, defaultCountryCode);


                                } catch (NumberParseException e) {

                                    e.printStackTrace();

                                }

                                phoneNumber = (parsedNumber != null) ? phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164) : null;

                                if (phoneNumber != null) {

                                    // wa.me takes the E.164 number without its plus sign.
                                    phoneNumber = phoneNumber.replace("+", "");

                                } else {

                                    // A number that cannot be parsed has no chat link.
                                    return true;

                                }

                                // The chat URI ends with the digits left after the plus sign is
                                // removed; for example, "+15551234567" gives "15551234567".
                                Uri openChatUri = Uri.parse("https://wa.me/" + phoneNumber);

                                Intent openChatIntent = new Intent(Intent.ACTION_VIEW, openChatUri);

                                context.startActivity(openChatIntent);

                                return true;

                            default:

                                // Unhandled items are still reported as consumed.
                                return true;

                        }

                    }
                });

                // The menu is shown through a helper over the same menu so that item icons can be
                // forced to show.
                MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), holder.optionsButton);

                menuHelper.setForceShowIcon(true);

                menuHelper.show();
            }
        });

    }

    public CallViewHolder createCallViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are generated for it.
        View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new CallViewHolder(listItemView);
    }
}

/*
 * Shows the most recent device calls in a RecyclerView through CallLogAdapter. onCreate opens the
 * shared static database the adapter reads comments from, and loads device contacts once.
 * onActivityCreated attaches the adapter over this fragment's own call and contact lists, and
 * onResume reloads the call log each time the screen returns. The adapter holds these same list
 * objects, so the display updates by refilling the lists and notifying the adapter.
 */
package mukesh.call;

import android.Manifest;
import android.arch.persistence.room.Room;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewContactsFragment extends Fragment {

    private RecyclerView recyclerView;
    private CallLogAdapter adapter;
    private List<CallRecord> callLogs = new ArrayList<>();
    /**
     * Public and static so CallLogAdapter can read comments while binding; reassigned each time an
     * instance of this fragment is created.
     */
    public static CallDatabase database;
    /**
     * Filled only in onCreate, so contacts added to the device later are not seen until the
     * fragment is recreated.
     */
    List<Contact> contacts = new ArrayList<>();

    static {
        // Lets AppCompat inflate vector drawables from resources on older platform versions.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Without READ_CONTACTS the list stays empty, and rows are named only from the call log's
     * cached names.
     */
    private void loadContacts() {
        // Check if the READ_CONTACTS permission is granted
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            return;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Query to get phone numbers from contacts
        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            Phonenumber.PhoneNumber parsedNumber = null;
            while (cursor.moveToNext()) {
                // Retrieve contact details
                String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                try {
                    // Uses the device locale's country rather than CountryCodeUtils as the adapter
                    // does; a number that fails to parse is kept with a null number.
                    parsedNumber = phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry());
                } catch (NumberParseException e) {
                    e.printStackTrace();
                    parsedNumber = null;
                }

                String formattedNumber = (parsedNumber != null) ? phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
                Contact contact = new Contact();
                contact.setName(contactName);
                contact.setNumber(formattedNumber);
                // Each phone row becomes its own entry, so a contact with two numbers appears
                // twice.
                contacts.add(contact);
            }
        }

        // Close the cursor
        if (cursor != null) {
            cursor.close();
        }
    }

    public static NewContactsFragment newInstance() {
        Bundle args = new Bundle();
        NewContactsFragment fragment = new NewContactsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadCallLog() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ContentResolver resolver = getActivity().getContentResolver();
        // The limit rides inside the sort-order argument, so at most the 100 rows with the highest
        // _id come back, highest first.
        Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, " _id desc limit " + 100);

        if (c == null) {
            return;
        }

        int number = c.getColumnIndex(CallLog.Calls.NUMBER);
        int name = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int type = c.getColumnIndex(CallLog.Calls.TYPE);
        int date = c.getColumnIndex(CallLog.Calls.DATE);
        int duration = c.getColumnIndex(CallLog.Calls.DURATION);

        // Position after the last row so the loop below also reads the last one
        c.moveToPosition(c.getCount());

        Log.d("NewContactsFragment", "getCallDetails: count: " + c.getCount());

        String phNumber;
        String callName;
        String callType;
        String callDate;
        String callDuration;

        // Cleared first, so repeated onResume calls replace the list rather than append to it.
        callLogs.clear();

        // Walking backwards stores rows in ascending _id order; with ids 1 to 150 the query
        // returns 150 down to 51, so 51 is added first and 150 last.
        while (c.moveToPrevious()) {
            CallRecord callRecord = new CallRecord();
            phNumber = c.getString(number);
            callName = c.getString(name);
            callType = c.getString(type);
            callDate = c.getString(date);
            callDuration = c.getString(duration);

            callRecord.setNumber(phNumber);
            callRecord.setName(callName);
            callRecord.setType(Integer.parseInt(callType));
            callRecord.setDate(Long.parseLong(callDate));
            callRecord.setDuration(Long.parseLong(callDuration));

            callLogs.add(callRecord);

            Log.d("NewContactsFragment", "getCallDetails: " + phNumber + "  Name: " + callName);
        }

        c.close();

        // Relies on onActivityCreated having set adapter and recyclerView, which happens before
        // onResume.
        adapter.notifyDataSetChanged();
        // With the reversed layout, the last item (the highest _id) is drawn at the top, and this
        // scroll brings it into view.
        recyclerView.scrollToPosition(callLogs.size() - 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("NewContactsFragment", "onCreateView: ");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_new_contacts, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("NewContactsFragment", "onCreate: ");
        // Main-thread queries are allowed because the adapter queries this database while binding
        // rows.
        database = Room.databaseBuilder(getActivity(), CallDatabase.class, "calldb").allowMainThreadQueries().addMigrations(CallDatabase.MIGRATION_1_2).build();
        loadContacts();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("NewContactsFragment", "onActivityCreated: ");
        adapter = new CallLogAdapter(getContext(), callLogs, contacts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Reverse layout puts the last list item at the top, matching the ascending order built in
        // loadCallLog.
        layoutManager.setReverseLayout(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("NewContactsFragment", "onResume: Triggered");
        loadCallLog();
    }
}

/*
 * Hosts the list of stored call records. onCreate builds the Room database into the static
 * database field, onCreateView inflates the list and a button that opens AddNewComment, and
 * onStart reads every record into a new CallHistoryAdapter. Because the read happens in onStart,
 * the list is rebuilt each time the fragment becomes visible again, such as after returning from
 * AddNewComment.
 */
package mukesh.call;

import android.arch.persistence.room.Room;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CallListFragment extends Fragment {
    /**
     * Static, so the database built by the latest onCreate can be reached from other classes
     * without a fragment reference; onStart reads through it.
     */
    public static CallDatabase database;
    private RecyclerView recyclerView;

    // Create a new instance of this class.
    public static CallListFragment newInstance() {
        Bundle bundle = new Bundle();
        CallListFragment fragment = new CallListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_database, container, false);
        recyclerView = view.findViewById(R.id.read_database_recycler);

        // Fab button for adding new comment
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddNewComment.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create the database instance
        database = Room.databaseBuilder(getActivity(), CallDatabase.class,
                "calldb").allowMainThreadQueries().addMigrations(CallDatabase.MIGRATION_1_2).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // get all calls from the database and show them
        List<CallRecord> calls = database.getCallLogDao().getAll();

        CallHistoryAdapter historyAdapter = new CallHistoryAdapter(getActivity(), calls);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        // Reverse layout combined with stack-from-end draws the items in reverse order anchored at
        // the top, so the last record in calls appears first.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(historyAdapter);
    }
}

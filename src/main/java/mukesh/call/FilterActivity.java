/*
 * Lists all call records and narrows them by a case-insensitive substring match on the comment.
 * The full list is loaded once in onCreate and shown through CallHistoryAdapter. Each query change
 * rereads every record from the DAO, copies the matches into new CallRecord objects and passes
 * them to updateCalls. The current query survives recreation through the saved state and is
 * reapplied once the search view is in place. Collapsing the search closes the activity.
 */
package mukesh.call;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends android.support.v7.app.AppCompatActivity {

    private CallHistoryAdapter adapter;
    private CallDatabase database;
    /**
     * Null until restored or typed. Shared by the restore runnable, the text listener and
     * onSaveInstanceState.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        RecyclerView calls = findViewById(R.id.read_database_recycler_filter);
        database = android.arch.persistence.room.Room.databaseBuilder(FilterActivity.this, CallDatabase.class, "calldb")
                .allowMainThreadQueries()
                .addMigrations(CallDatabase.MIGRATION_1_2)
                .build();
        // Only the query text is restored here. The list itself starts unfiltered until the search
        // view reapplies the query.
        if (savedInstanceState != null)
            query = savedInstanceState.getString("searchQuery");
        List<CallRecord> allCalls = database.getCallLogDao().getAll();
        adapter = new CallHistoryAdapter(FilterActivity.this, allCalls);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(FilterActivity.this);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        calls.setLayoutManager(layoutManager);
        calls.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Search by comment
        getMenuInflater().inflate(R.menu.filter, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Expanding while the menu is built opens the search field as soon as the screen appears.
        searchItem.expandActionView();
        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView == null) {
            return false;
        }
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.search_by_comment));
        // Posting defers setQuery until after this method returns. By then the text listener below
        // is registered, so restored text reaches it.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                //restore the previous query
                searchView.setQuery(query, true);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Stored before filtering so a recreation keeps the latest text.
                query = s;
                List<CallRecord> callHistory = database.getCallLogDao().getAll();
                final List<CallRecord> calls = new ArrayList<>();
                // Lowercasing both the query and each comment makes the match case-insensitive. An
                // empty query matches every record, since contains("") is true.
                s = s.toLowerCase();

                // filter based on comment
                for (int i = 0; i < callHistory.size(); i++) {

                    String name = callHistory.get(i).getName();
                    String number = callHistory.get(i).getNumber();
                    String comment = callHistory.get(i).getLabel();
                    long added = callHistory.get(i).getCreatedAt();
                    String lowerComment = comment.toLowerCase();
                    if(lowerComment.contains(s)) {
                        // Only name, number, comment and creation time are copied, so other fields
                        // of each shown item keep CallRecord's defaults.
                        CallRecord item = new CallRecord();
                        item.setName(name);
                        item.setNumber(number);
                        item.setLabel(comment);
                        item.setCreatedAt(added);
                        calls.add(item);
                    }
                }

                // The adapter receives a fresh list on each change, never the list it was built
                // with.
                adapter.updateCalls(calls);
                return true;

            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return false;
            }

            // Returning true allows the collapse, and finish closes the screen with it.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                finish();
                return true;
            }
        });

        return true;
    }

    /**
     * The query is saved under "searchQuery", the key onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putString("searchQuery", query);
    }
}

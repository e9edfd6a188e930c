/*
 * Shows a draggable overlay, drawn over other apps, with the comment stored in a Room database for
 * the calling number. Each start command reads the number and name extras and calls showPopup.
 * showPopup goes foreground, reopens the database, inflates the layout, fills it through
 * updateCallerInfo and adds it to the window. When no comment is stored for the number, the
 * overlay stays hidden. Tapping the comment opens CommentCalls, and tapping cancel stops the
 * service, after which onDestroy removes the overlay and closes the database. Fields are shared
 * across start commands, so each new command replaces the views and database handle of the last
 * one.
 */
package mukesh.call;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FloatingIcon extends Service implements View.OnClickListener {

    private WindowManager windowManager;
    /**
     * Root of the overlay. It is set in showPopup and added to the window in the same call.
     * onDestroy and the next showPopup treat a non-null value as attached and remove it.
     */
    View mainLayout;
    TextView nameOrNumberText;
    TextView commentText;
    TextView dateAndTimeText;
    ImageView cancelButton;
    /**
     * Taken from the "number" extra. It is null when the system restarts the service with a null
     * intent.
     */
    String callerNumber;
    String callerName;
    CallDatabase database;

    public FloatingIcon() {
    }

    private void showPopup() {
        startForegroundNotification();
        // A new database handle is built on every start command, and it must exist before
        // updateCallerInfo below reads from it.
        // The handle of an earlier start is closed first.
        if (database != null) database.close();
        // allowMainThreadQueries is needed because updateCallerInfo queries synchronously inside
        // onStartCommand, on the main thread. MIGRATION_1_2 upgrades a database still at version 1
        // when it is opened.
        database = android.arch.persistence.room.Room.databaseBuilder(this, CallDatabase.class,"calldb")
                .allowMainThreadQueries().addMigrations(CallDatabase.MIGRATION_1_2).build();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Returning here leaves the service in the foreground with no overlay shown.
        if (layoutInflater == null) {
            return;
        }
        // A later start command, such as a second call, replaces the overlay of the earlier one.
        if (mainLayout != null) windowManager.removeView(mainLayout);
        //getting the widget layout from xml using layout inflater
        View dialogView = layoutInflater.inflate(R.layout.floating_dialog, null);
        mainLayout = dialogView.findViewById(R.id.main_layout_file);
        nameOrNumberText = dialogView.findViewById(R.id.userDetails_name_or_number);
        commentText = dialogView.findViewById(R.id.userDetails_comment);
        dateAndTimeText = dialogView.findViewById(R.id.userDetails_date_and_time);
        cancelButton = dialogView.findViewById(R.id.cancel_popup);
        cancelButton.setOnClickListener(this);
        commentText.setOnClickListener(this);


        //setting the layout parameters
        int layout_parms;
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY. Older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layout_parms = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layout_parms = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Runs before addView, so the visibility and texts are already set when the overlay first
        // appears.
        updateCallerInfo();
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layout_parms,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, so y = 500
        // puts the overlay 500 px below the top edge.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        //Initial position of the popup
        layoutParams.x = 0;
        layoutParams.y = 500;

        //Add the view to the window
        windowManager.addView(mainLayout, layoutParams);
        try {
            mainLayout.setOnTouchListener(new View.OnTouchListener() {
                private int startX;
                private int startY;
                private float touchX;
                private float touchY;
                // The same LayoutParams instance given to addView. Dragging mutates it and passes
                // it back to updateViewLayout.
                WindowManager.LayoutParams params = layoutParams;
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = params.x;
                            startY = params.y;
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Raw screen coordinates are used so the moving view does not skew the
                            // delta. For example, with params at (0,500) and a down at raw
                            // (100,800), a move to (130,760) gives x = 30 and y = 460.
                            params.x = startX + (int) (event.getRawX() - touchX);
                            params.y = startY + (int) (event.getRawY() - touchY);
                            try {
                                windowManager.updateViewLayout(mainLayout, params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    // Returning false does not consume the event, so the layout's own touch
                    // handling still runs after the drag update.
                    return false;
                }
            });
        } catch (Exception e) {
            Log.d("FloatingIcon", "startMainService: Exception in setOnTouchListener");
        }
    }

    private void openCommentCalls() {
        Intent commentCalls = new Intent(this, CommentCalls.class);
        // Passes the name extra given to the service, not the contact name looked up in
        // updateCallerInfo.
        commentCalls.putExtra("name",callerName);
        commentCalls.putExtra("number",callerNumber);
        // A service has no task of its own, so the screen opens in a new one.
        commentCalls.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(commentCalls);
    }

    private void updateCallerInfo() {

        // getComment yields null when nothing is stored for the number. The overlay is then GONE
        // but stays added to the window until removed.
        String comments = database.getCallLogDao().getComment(callerNumber);
        if(comments==null) {
            mainLayout.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            //======================Phone Book Logic===============================================
            if(callerNumber!=null){
                List<String> numberList = new ArrayList<>();
                List<String> nameList = new ArrayList<>();
                boolean callerNameExist=false;
                ContentResolver cr = getContentResolver();
                // A null projection and selection read every phone row of every contact into two
                // parallel lists, on each start command.
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null, null, null);
                if(phones!=null) {
                    while (phones.moveToNext()) {
                        String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        nameList.add(name);
                        numberList.add(phoneNumber);
                    }
                }
                if (phones != null) {
                    phones.close();
                }
                String name=null;
                for(int i=0;i<numberList.size();i++) {
                    // PhoneNumberUtils.compare matches numbers written with different formatting.
                    // The first matching contact row wins.
                    if(PhoneNumberUtils.compare(numberList.get(i),callerNumber)) {
                        callerNameExist=true;
                        name=nameList.get(i);
                        break;
                    }
                }

                // A matching row whose display name is null still falls back to showing the raw
                // number.
                if (callerNameExist && name!=null) {
                    nameOrNumberText.setText(name);
                } else {
                    nameOrNumberText.setText(callerNumber);
                }
            }
            commentText.setText(comments);
            long dateAndTime = database.getCallLogDao().getModifiedOn(callerNumber);
            // A value of 0 is taken to mean no timestamp, and the date text is then left as the
            // layout sets it. The pattern gives a short weekday, a 12-hour time with AM/PM marker,
            // then day-month-two-digit-year in the device locale.
            if(dateAndTime!=0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE h:mm a dd-MM-yy", Locale.getDefault());
                String date = simpleDateFormat.format(dateAndTime);
                dateAndTimeText.setText(date);
            }
        }

    }

    /**
     * Called first in showPopup, so the service is in the foreground before the overlay work
     * starts. From Android O the channel named in the builder is created here before
     * startForeground posts the notification.
     */
    private void startForegroundNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "channel_id")
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setCategory("service");
        Notification foregroundNotification = mBuilder.build();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_id", "Popup Enabled", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(notificationManager!=null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // The fixed id means repeated start commands reuse one notification rather than adding
        // more.
        startForeground(12121, foregroundNotification);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userDetails_comment:
                openCommentCalls();
                break;
            case R.id.cancel_popup:
                // Stopping its own class ends the service, and onDestroy then takes the overlay
                // off the screen.
                stopService(new Intent(this, FloatingIcon.class));
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mainLayout!=null) {
            windowManager.removeView(mainLayout);
        }
        if (database != null) database.close();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        callerNumber = intent == null ? null : intent.getStringExtra("number");
        callerName = intent == null ? null : intent.getStringExtra("name");
        showPopup();
        // With START_STICKY the system may recreate the service with a null intent, which is why
        // the extras are read with null checks.
        return START_STICKY;
    }
}

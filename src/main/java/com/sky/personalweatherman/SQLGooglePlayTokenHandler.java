/*
 * Local SQLite store for purchase tokens, plus a Firebase lookup for a token. onCreate makes one
 * two-column table when the database is first created. addPurchaseToken writes to that table,
 * while doesPurchaseTokenExist reads only the remote PurchaseTokens node and answers through a
 * callback.
 */
package com.sky.personalweatherman;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class SQLGooglePlayTokenHandler extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "SkyGooglePlayPurchaseTokens";
    private static final String TABLE = "PurchaseTokens";
    private Context context;

    public static boolean TOKEN_VALID = true;
    public static boolean TOKEN_INVALID = false;

    public SQLGooglePlayTokenHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file is first created.
        String query = "CREATE TABLE "+TABLE+" (id TEXT PRIMARY KEY, token TEXT)";
        sqLiteDatabase.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public boolean addPurchaseToken(String token){
        try{
                // Only the token column is filled; id is left unset. False comes back only when
                // something throws, since insert's own -1 result is not checked.
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues cv = new ContentValues();

                cv.put("token",token);

                db.insert(TABLE,null,cv);
                db.close();

            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }


    public void doesPurchaseTokenExist(String token,final AsyncResponse callback){

        try {

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference reference = database.getReference();

            // Matches children of PurchaseTokens whose token field equals the argument.
            Query tokenQuery = reference.child("PurchaseTokens").orderByChild("token").equalTo(token);

            // addValueEventListener keeps listening, so the callback can fire again whenever
            // matching data changes, not just once.
            tokenQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i("Sky","here");
                    // The callback gets false when a matching token already exists and true when
                    // none does; a cancelled query never calls back.
                    if(dataSnapshot.exists()){
                        Log.i("Sky", "Snapshot " + dataSnapshot.getKey() + " " + dataSnapshot.getValue());

                        callback.processFinish(false);
                    }else{
                        callback.processFinish(true);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }





}

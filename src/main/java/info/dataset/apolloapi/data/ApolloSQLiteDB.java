package info.dataset.apolloapi.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public abstract class ApolloSQLiteDB extends SQLiteOpenHelper {
	
	
	protected Context mContext; 
	/**
	 * Constructor to indicate the database name and the database version
	 * @param DBName - The name of the database to initialize
	 * @param DBVersion -The version of the database
	 */
	public ApolloSQLiteDB(Context context, String DBName, int DBVersion) {
        this(context, DBName, DBVersion,true);
    }

    public ApolloSQLiteDB(Context context, String DBName, int DBVersion,  boolean initDatabase) {

        super(context, DBName, null, DBVersion);
        this.mContext = context;

        if (initDatabase) {
            Initialize();
        }
    }
	
    
    public void Initialize() {
        // Opening the database here runs onCreate or onUpgrade now, not at the first query.
        SQLiteDatabase DB=this.getReadableDatabase();
        DB.close();
    }
    
    /**
	 * Drops the database if exists
	 * 
	 * @return true if the database was dropped
	 */
	public boolean DropDataBase(boolean throwIfDropped) {
		boolean Result = mContext.deleteDatabase(getDatabaseName());
		if (Result && throwIfDropped) throw new RuntimeException("Database Dropped");
		return Result;
	}
	
	
	/**
	 * Saves the Database in the SDCard
	 * The name of the backup file will be the name of the database
	 */
	public void SaveToSD() {
		SaveToSD("");
	}
	
	/**
	 * Saves the Database in the SDCard
	 * The name of the backup file will be the name of the database
	 * 
	 * @param Path -The path over the sdcard to store the database
	 */
	public void SaveToSD(String Path) {
	    // Opening the database first makes sure its file exists before it is copied.
	    this.getReadableDatabase();
	    File sd = Environment.getExternalStorageDirectory();
	    
	    // For example, /data/data/pkg/files becomes /data/data/pkg/databases/.
	    String DB_PATH = mContext.getFilesDir().getParent() + File.separator + "databases" + File.separator;
		String currentDBPath = this.getDatabaseName();
		// Path is put in front of the name with no separator added, so a folder must end with one.
		String backupDBPath = Path  + this.getDatabaseName()+".db";
		File currentDB = new File(DB_PATH, currentDBPath);
		File backupDB = new File(sd, backupDBPath);

		if (currentDB.exists()) {
			try (FileChannel src = new FileInputStream(currentDB).getChannel();
				 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
				dst.transferFrom(src, 0, src.size());
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}
	
	
	/**
	 * Recreates the table with a new definition, copying the data of the
	 * columns present in both the old and the new table
	 */
	protected void reCreateTable(SQLiteDatabase db, String tableName, String createStatement) {
		// The new table is built under a temporary name, filled from the old one, and then
		// renamed, so the old table must still exist while its data is copied.
		String tmpSuffix="_SYS_TMP_";
		String sql="CREATE TABLE "+tmpSuffix+tableName+" ("+createStatement+")";
    	db.execSQL(sql);

    	Cursor cSource=null;
		try {
	        // LIMIT 0 reads only the column names, not the rows. If the old table cannot be
	        // queried, nothing is copied and the new table starts empty.
	        cSource=db.rawQuery("SELECT * FROM "+tableName+" LIMIT 0",null,null);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
        if (cSource!=null) {
        	try (Cursor cTarget= db.rawQuery("SELECT * FROM "+tmpSuffix+tableName+" LIMIT 0",null,null)) {
        		String UpdateSQL="INSERT INTO "+tmpSuffix+tableName+"(";
        		boolean hasColumns=false;
	        	for(int i=0;i<cTarget.getColumnCount();i++) {
	        		String ColName=cTarget.getColumnName(i);
	        		int iPos=cSource.getColumnIndex(ColName);
	        		if (iPos>=0) {
	        			if (hasColumns) UpdateSQL+=", ";
	        			UpdateSQL+=cTarget.getColumnName(i); 
	        			hasColumns=true;
	        		}
	        	}
	        	UpdateSQL+=") SELECT ";
	        	hasColumns=false;
	        	// This loop must pick the same columns in the same order as the first one, so that
	        	// each inserted value lands in its own column.
	        	for(int i=0;i<cTarget.getColumnCount();i++) {
	        		int iPos=cSource.getColumnIndex(cTarget.getColumnName(i));
	        		if (iPos>=0) {
		        		if (hasColumns) UpdateSQL+=", ";
		        		UpdateSQL+=cTarget.getColumnName(i);
		        		hasColumns=true;
	        		}
	        	}
	        	UpdateSQL+=" FROM "+tableName;
	        	db.execSQL(UpdateSQL);
    			db.execSQL("DROP TABLE "+tableName);
        	}finally{
        		cSource.close();
        	}
        }
        
		sql="ALTER TABLE "+tmpSuffix+tableName+" RENAME TO " + tableName;
		db.execSQL(sql);
	}	
	
	protected abstract boolean UpdateDBStep(SQLiteDatabase db, int version);
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run with the version being reached, so upgrading from 2 to 5 calls UpdateDBStep
        // with 3, 4 and 5 in order; a false result stops the upgrade with an exception.
        for (int i=oldVersion; i<newVersion;){
        	i++;
        	if (!UpdateDBStep(db,i))
        		throw new RuntimeException("Error upgrading database from version "+(i-1)+" to "+i);
        }
    }
	
	
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor ExecuteQuery(String Query){
		SQLiteDatabase DB=this.getReadableDatabase();
		return DB.rawQuery(Query, null, null);
	}

	
	public String ExecuteScalarString(String Query) {
		// Only the first column of the first row is read; with no rows the result is null.
		String Result=null;
		SQLiteDatabase DB=this.getReadableDatabase();
		try (Cursor cResult = DB.rawQuery(Query, null, null)) {
			if (cResult.moveToNext()) Result = cResult.getString(0);
		}
		return Result;
	}
	
	
	public long ExecuteScalarLong(String Query) {
		long Result=0;
		SQLiteDatabase DB=this.getReadableDatabase();
		try (Cursor cResult = DB.rawQuery(Query, null, null)) {
			if (cResult.moveToNext()) Result = cResult.getLong(0);
		}
		return Result;
	}


	public float ExecuteScalarFloat(String Query) {
		float Result = 0;
		SQLiteDatabase DB = this.getReadableDatabase();
		try (Cursor cResult = DB.rawQuery(Query, null, null)) {
			if (cResult.moveToNext()) {
				Result = cResult.getFloat(0);
			}
		}
		return Result;
	}
	
	public void ExecuteSQL(String SQL) {
	    SQLiteDatabase DB=this.getWritableDatabase();
		DB.execSQL(SQL);   
	}
	
}

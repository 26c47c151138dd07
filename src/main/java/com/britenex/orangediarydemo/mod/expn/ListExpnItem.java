/*
 * Shows and edits the expenses of one expense list, whose id arrives as the "mSelectedHeaderId"
 * extra. onCreate opens DiaryDatabase and reads the display preferences. It then queries the
 * list's items into itemCursor and reads the list's own row to fill the title bar with the list
 * name, the summed amount and the item count. The options menu, context menu, header icons and
 * quick-add row open numbered dialogs through showDialog: onCreateDialog builds each one and
 * onPrepareDialog refills it each time it is shown. The static nested listeners write through
 * EntryExporter, then call AddItemClickListener.reload to requery and redraw. They pass state
 * along a dialog chain through the activity's fields, chiefly selectedItemId, selectedDate and
 * calendar.
 */
package com.britenex.orangediarydemo.mod.expn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.task.ExportTask;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;
import com.britenex.share.mod.theme.ThemeColors;
import com.britenex.share.utils.DateUtils2;
import com.britenex.share.utils.MoneyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog ids used here: 101 edit, 102 delete expense, 104 rename list, 105 delete list, 108 move,
 * 109 and 110 item date and time, 111 and 112 display and sort options, 113 new expense, 201 and
 * 202 reset date and time, 203 reset amount, 900 list more, 901 settings, 999 reset confirmation.
 */
public class ListExpnItem extends Activity
{
	private ImageView addButton;
	private ListView itemListView;	
	private TextView summaryView, titleView, emptyView;
	/**
	 * itemCursor holds this list's expenses, read by column index: 0 id, 1 name, 2 date in ms (0
	 * for none), 3 stored amount. headerCursor holds either this list's own row (from
	 * loadListHeader) or all lists for the move dialog (from createMoveItemDialog), whichever ran
	 * last.
	 */
	Cursor itemCursor, headerCursor;
	DiaryDatabase dbHelper;
	/**
	 * Every write the listeners make goes through this object, built on the same dbHelper.
	 */
	EntryExporter itemQuery;
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	// Appearance Options:	
	int detailLevel;	
	/**
	 * Indexes EntryExporter.sortOrders and orders the lists offered by the move dialog; the stored
	 * preference must be a valid index.
	 */
	private int sortOrder;
	/**
	 * Indexes EntryExporter.ITEM_SORT_ORDERS for the item query, so the stored preference must be
	 * a valid index as well.
	 */
	int itemSortOrder;
	
	EditText addNameInput, addAmountInput, resetAmountInput, editAmount, renameInput, newExpenseNameInput, newExpenseAmountInput, editNameInput;
	
	long timeFrom, timeTo;
	/**
	 * Stays -1 when the intent has no extras, and listId takes the same value.
	 */
	private long selectedHeaderId = -1;
	long listId;	
	String listName = "", expenseName;
	double expenseAmount;
	/**
	 * Holds the id of the row chosen by tap or long press, but the reset flow overwrites it with
	 * 23 (amount) or 24 (date) to tell dialog 999 and ResetConfirmListener which reset was asked
	 * for.
	 */
	int itemCount, selectedItemId = -1;
	/**
	 * Time in ms of the selected expense, or 0 for no date; the date and time pickers and the
	 * reset-date flow also use it as scratch for the value being built.
	 */
	long selectedDate, lastUpdated;
	
	/**
	 * Scratch calendar for the reset-date flow: ResetDateSetListener sets its day, and
	 * ResetTimeSetListener or ResetTimeDeleteListener then reads it.
	 */
	public Calendar calendar = Calendar.getInstance();	

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// requestWindowFeature must run before initViews calls setContentView, because a window
		// feature cannot be requested once content has been set.
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE ); 
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onCreate" ); }
		
		// Without extras selectedHeaderId stays -1. If the row fetch in loadListHeader then finds
		// nothing, the activity shows a toast and finishes.
		Bundle extras = getIntent().getExtras(); 
		if ( extras != null )
		{
			selectedHeaderId = extras.getLong( "mSelectedHeaderId" );
		}
		
		// Both helpers are built before initViews, but the database is only opened further down,
		// before the first query.
		dbHelper = new DiaryDatabase( this );
		itemQuery = new EntryExporter( this, dbHelper );
		prefs = PreferenceManager.getDefaultSharedPreferences( this );
		prefsEditor = prefs.edit();
				
		// Views must exist before the listeners below are attached to addButton and itemListView.
		initViews();
		
		addButton.setOnClickListener( new AddItemClickListener( this ));
		itemListView.setOnItemClickListener( new ItemClickListener( this ));
		itemListView.setOnCreateContextMenuListener( new ItemContextMenuListener( this ));
		
		// The database must be open before loadItems and loadListHeader query it.
		dbHelper.open();
		listId = selectedHeaderId;
		// The preferences must be loaded first, because loadItems reads itemSortOrder and
		// detailLevel to build its query and adapter.
		loadDisplayPrefs();
		// loadItems must run before loadListHeader, since the header sums the amounts in
		// itemCursor and shows its count.
		loadItems();
		// A missing list row finishes the activity from inside this call.
		loadListHeader();
	}
	
	@Override
	protected void onResume()
	{					
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onResume" ); }
		
		// Only refreshes the three preference fields; the visible list keeps its adapter until
		// loadItems runs again.
		loadDisplayPrefs();
		
		super.onResume();
	}
	
	@Override	protected void onPause()
	{																			
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onPause" ); }
		super.onPause();
	}
		
	@Override 	protected void onDestroy() 
	{		
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onDestroy" ); }
		// Both cursors are closed before the database they came from; either may still be null if
		// it was never opened.
		if ( itemCursor != null ) { itemCursor.close(); }
		if ( headerCursor != null ) { headerCursor.close(); }
		
		dbHelper.close();
		super.onDestroy();
	}
	
	//////////////////////////////////////////////////////////////////////////// Preferences
	
	public void loadDisplayPrefs()
	{		
		// Default values: detail level 1 (dates shown by ExpnItemAdapter) and sort index 0 for
		// both lists and items.
		detailLevel = prefs.getInt( "expn_item_detail_level", 1 ); 
		sortOrder = prefs.getInt( "expn_sort_order", 0 );
		itemSortOrder = prefs.getInt( "expn_item_sort_order", 0 );		
	}
	
	@Override 	
	public Object onRetainNonConfigurationInstance() 
	{ 
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onRetainNonConfigurationInstance" ); }	
		// Nothing is carried across a configuration change through this hook.
		return null; 
	}
	
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) 
	{ 				
		super.onSaveInstanceState( savedInstanceState );
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onSaveInstanceState" ); }		 
	}
	
	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onRestoreInstanceState" ); }		
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		// When this runs, the three text-entry dialogs are discarded so the next showDialog
		// rebuilds them, which also replaces the EditText fields they assign, such as
		// newExpenseNameInput and editAmount.
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onConfigurationChanged" ); }		
		
		// Keyboard available change, screen orientation change, or screen size change    
		removeDialog( 113 );
    removeDialog( 101 );
    removeDialog( 102 );
		super.onConfigurationChanged( newConfig );
	}

	// Menu Functions
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{  
			super.onCreateOptionsMenu( menu );
			// Item ids 21 to 24 in the "more" submenu and 11 and 12 in the settings submenu are
			// mapped to dialogs in onOptionsItemSelected; 20 and 10 only open their submenus.
			SubMenu mmore = menu.addSubMenu( Menu.NONE, 20, Menu.NONE, R.string.share_m_expn_listmore ).setIcon( R.drawable.ic_menud_m_edit );
			mmore.add( 1, 21, Menu.NONE, R.string.share_m_task_rename_list );
			mmore.add( 1, 22, Menu.NONE, R.string.share_m_task_delete_list );
			mmore.add( 1, 23, Menu.NONE, R.string.share_m_expn_reset_amount );
			mmore.add( 1, 24, Menu.NONE, R.string.share_m_expn_reset_date );
			
			menu.add( Menu.NONE, 0, Menu.NONE, R.string.share_new_item ).setIcon( R.drawable.ic_menud_add );
			SubMenu madv = menu.addSubMenu( Menu.NONE, 10, Menu.NONE, R.string.share_scr_settings ).setIcon( R.drawable.ic_menud_scr_setting );
			madv.add( 1, 11, Menu.NONE, R.string.share_display_option );
			madv.add( 1, 12, Menu.NONE, R.string.share_sort_option );				
			
			return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{		
		super.onPrepareOptionsMenu( menu );
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{		
			// Ids 20 and 10 fall through without a case and still return true, since selecting
			// them only opens the submenu.
			switch( item.getItemId() )
			{				
				case 22:			showDialog( 105 ); 			break;					
				// Removing 104 before showing it makes createRenameDialog run again, so
				// renameInput points at the new dialog's field.
				case 21:			removeDialog( 104 );
											showDialog( 104 ); 			break;																																				
				case 23:			showDialog( 203 ); 			break;
				case 24:			showDialog( 201 ); 			break;				
				case 0:				showDialog( 113 );			break;
				
				case 11:			showDialog( 111 ); 			break;				
				case 12:			showDialog( 112 ); 			break;
			}
			return true;
	}
	
	public AlertDialog createDisplayOptionDialog()
	{
		// The row checked at first is detailLevel as it stood when the dialog was built; choosing
		// a row goes to DisplayOptionListener, which saves it and rebuilds the list.
		return new AlertDialog.Builder( this )
			.setTitle( R.string.share_display_option )
			.setSingleChoiceItems( R.array.shr_m_expn_item_disp_option, detailLevel
				,	new DisplayOptionListener( this )
				)
			.setNegativeButton( R.string.share_close, null )
			.create();
	}
		
	public AlertDialog createSortOrderDialog()
	{
		// Same pattern as the display dialog, for itemSortOrder; the chosen index is saved and the
		// items are queried again.
		return new AlertDialog.Builder( this )
		.setTitle( R.string.share_sort_option )
		.setSingleChoiceItems( R.array.shr_m_expn_item_sort_order, itemSortOrder
			,	new SortOrderListener( this )
			)
		.setNegativeButton( R.string.share_close, null )		
		.create();
	}
	
	// Context Menu Functions
	
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{		
		// Each case works on the row that ItemContextMenuListener selected when the menu opened.
		// Ids 101 to 103 remove their dialog first so it is rebuilt, while edit (100) reuses a
		// cached one that onPrepareDialog refills.
		switch( item.getItemId() )
		{				
			case 100:			showDialog( 101 ); break;
			case 101:			removeDialog( 108 );
										showDialog( 108 ); break;
			case 102:			removeDialog( 109 );
										showDialog( 109 ); break;
			case 103:			removeDialog( 102 );
										showDialog( 102 ); break;
		}
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////////// Dialogs
		
	@Override
	protected Dialog onCreateDialog( int dialogId )
	{
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onCreateDialog" ); }
		AlertDialog diag = null;
		// Ids with no case leave diag null, and that null is what this method returns.
		switch( dialogId )
		{				
			case 101:		diag = createEditExpenseDialog(); 			break;			
			case 102:		diag = createDeleteExpenseDialog(); 		break;			
			case 113:		diag = createNewExpenseDialog(); 				break;
						
			case 104:	diag = createRenameDialog(); 						break;
			case 105:	diag = createDeleteListDialog(); 				break;
			case 108:	diag = createMoveItemDialog(); 					break;
																		
			case 109:	diag = createDatePickerDialog(); 								break;
			case 110:	diag = createTimePickerDialog(); 							break;

			case 201:	diag = createResetDatePickerDialog(); 					break;
			case 202:	diag = createResetTimePickerDialog(); 					break;
			case 203:	diag = createResetAmountDialog(); 							break;
			
			case 111:	diag = createDisplayOptionDialog(); 						break;
			case 112:	diag = createSortOrderDialog(); 										break;
			
			case 900:	diag = createListMoreDialog(); 						break;
			case 901:	diag = createSettingsDialog(); 										break;
			
			case 999:		diag = createErrorDialog(); 						break;
		}
		return diag;
	}
		
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
	{
		if ( MyApp.debug ) { Log.e( "ListExpenseItem", "onPrepareDialog" ); }
		
		// Dialogs 109 and 110 start from the selected expense's date when it has one, and from the
		// current time when selectedDate is 0.
		Calendar c = Calendar.getInstance();
		if ( selectedDate > 0 ) 
		{ 
			c.setTimeInMillis( selectedDate ); 
		}		
		switch( dialogId ) 
		{
			case 101:	
					editNameInput.setText( expenseName );
	        // A zero amount leaves the field blank; any other value is printed as a double, so
	        // 12.5 shows "12.5" and 3 shows "3.0".
	        if ( expenseAmount == 0 ) { editAmount.setText( "" ); }
	        else { editAmount.setText( "" + expenseAmount ); }
			break;
			case 104:
					renameInput.setText( listName );
			break;
			case 113:
					newExpenseNameInput.setText( "" );
					newExpenseAmountInput.setText( "" );
			break;
			
			case 999:
					// Both branches set the same message text and differ only in the title; any
					// other selectedItemId keeps the titles already on the dialog.
					if ( selectedItemId == 24 )
					{
						((AlertDialog) dialog).setTitle( R.string.share_m_expn_reset_date );
	          String message = getString( R.string.share_m_expn_reset_msg );
	          ((AlertDialog) dialog).setMessage( message );
					}
					else if ( selectedItemId == 23 )
					{
						((AlertDialog) dialog).setTitle( R.string.share_m_expn_reset_amount );
	          String message = getString( R.string.share_m_expn_reset_msg );
	          ((AlertDialog) dialog).setMessage( message );
					}
			break;
			
			// Month is passed as Calendar.MONTH, which counts from 0, matching the monthOfYear
			// that ItemDateSetListener hands back to Calendar.set.
			case 109:		// Date Picker    
					((DatePickerDialog) dialog).setDate( c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DAY_OF_MONTH ));
			break;
			case 110:		// Time Picker    				
					((TimePickerDialog) dialog).setTime( c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ));	
			break;
			
			case 201:		// Date Picker    
					// The reset pickers always open on the current day and time, ignoring
					// selectedDate.
					c.setTimeInMillis( System.currentTimeMillis() ); 
					((DatePickerDialog) dialog).setDate( c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DAY_OF_MONTH ));
			break;
			case 202:		// Time Picker    				
					c.setTimeInMillis( System.currentTimeMillis() ); 
					((TimePickerDialog) dialog).setTime( c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ));	
			break;
			
			case 203:
					// Cleared on every show, so an amount typed for an earlier reset is never
					// offered again.
					resetAmountInput.setText( "" );
			break;
			
		}
	}
	
	public AlertDialog createListMoreDialog()
	{
	    // The order of these strings fixes the which indexes that ListMoreClickListener maps to
	    // dialogs: 0 rename, 1 delete list, 2 reset amount, 3 reset date.
	    List<String> menuItems = new ArrayList<String>();
	    menuItems.add( getString( R.string.share_m_task_rename_list ) );
	    menuItems.add( getString( R.string.share_m_task_delete_list ) );
	    menuItems.add( getString( R.string.share_m_expn_reset_amount ) );
	    menuItems.add( getString( R.string.share_m_expn_reset_date ) );
	    final String[] items = menuItems.toArray( new String[menuItems.size()] );
	    
	    return new AlertDialog.Builder( this )
        .setTitle( R.string.share_m_expn_listmore )
        .setItems( items, new ListMoreClickListener( this ))					 
        .create();
	}
	
	public AlertDialog createSettingsDialog()
	{
	    // Index 0 opens the display options and index 1 the sort options, as SettingsClickListener
	    // maps them.
	    List<String> menuItems = new ArrayList<String>();
	    menuItems.add( getString( R.string.share_display_option ) );
	    menuItems.add( getString( R.string.share_sort_option ) );
	    final String[] items = menuItems.toArray( new String[menuItems.size()] );
	    
	    return new AlertDialog.Builder( this )
        .setTitle( R.string.share_scr_settings )
        .setItems( items, new SettingsClickListener( this ))					 
        .create();
	}
	
	// Title and message are set in onPrepareDialog
	public AlertDialog createErrorDialog()
	{		
		// The OK button runs ResetConfirmListener, which applies whichever reset selectedItemId
		// names; Cancel only closes.
		return new AlertDialog.Builder( this )
				.setTitle( "??" )
				.setMessage( "??" )
        .setPositiveButton( R.string.share_ok, new ResetConfirmListener( this ))
        .setNegativeButton( R.string.share_cancel, null )
        .create();				
	}
	
	public AlertDialog createResetAmountDialog()
	{
		View dialogWrapper = LayoutInflater.from( this )
				.inflate( R.layout.mod_expn_reset_et1, null );
		// Kept in a field so that ResetConfirmListener can read the amount after the confirmation
		// dialog is accepted.
		resetAmountInput = (EditText) dialogWrapper.findViewById( R.id.et_01 );
		
		return new AlertDialog.Builder( this )
				.setTitle( R.string.share_update )
				.setView( dialogWrapper )
				.setPositiveButton( R.string.share_save, new ResetAmountSaveListener( this ))					 
				.setNegativeButton( R.string.share_cancel, null )
				.create();	
	}
	
	public DatePickerDialog createResetDatePickerDialog()
	{ 
			// The start date here is replaced with today in onPrepareDialog (case 201) before the
			// picker is shown.
			DatePickerDialog diag = new DatePickerDialog( this
            ,	new ResetDateSetListener( this )
            ,	1999
            ,	2 
            ,	28
            ); 
			// The extra delete button resets every expense of the list to no date, through
			// ResetDateDeleteListener and the confirmation dialog.
			diag.setButton3(
					getString( R.string.share_delete )
          , new ResetDateDeleteListener( this ) );
			diag.setTitle( R.string.share_m_expn_reset_date );
			return diag;
	}
	
	public TimePickerDialog createResetTimePickerDialog()
	{
			// The start time is overwritten in onPrepareDialog. The 24-hour mode follows
			// MyApp.timeFormat == 1 and is fixed at creation.
			TimePickerDialog diag = new TimePickerDialog( this
            ,	new ResetTimeSetListener( this )
            ,	11
            ,	59
            ,	MyApp.timeFormat == 1
            );
            // Its delete button keeps the picked day but sets the time to 00:00, through
            // ResetTimeDeleteListener.
            diag.setButton3(
            		getString( R.string.share_delete )
            ,	 new ResetTimeDeleteListener( this ) );
            diag.setTitle( R.string.share_m_expn_reset_date );
            
		return diag;
	}
	
	/**
	 * Built from the same layout as the edit dialog: et_01 takes the name and et_02 the amount.
	 */
	public AlertDialog createNewExpenseDialog()
	{
		View dialogWrapper = LayoutInflater.from( this )
				.inflate( R.layout.mod_expn_diag_et1, null );
		// onPrepareDialog (case 113) clears both fields each time the dialog is shown.
		newExpenseNameInput = (EditText) dialogWrapper.findViewById( R.id.et_01 );
    newExpenseAmountInput = (EditText) dialogWrapper.findViewById( R.id.et_02 );    
				
		return new AlertDialog.Builder( this )
				.setTitle( R.string.share_m_expn_new_expense )
				.setView( dialogWrapper )
				.setPositiveButton( R.string.share_save, new NewItemSaveListener( this ))					 
				.setNegativeButton( R.string.share_cancel, null )
				.create();	
	}
		
	public AlertDialog createEditExpenseDialog()
	{	
		View dialogWrapper = LayoutInflater.from( this )
            .inflate( R.layout.mod_expn_diag_et1, null );
		// Fields are filled from expenseName and expenseAmount in onPrepareDialog (case 101),
		// after select has set them.
		editNameInput = (EditText) dialogWrapper.findViewById( R.id.et_01 );
    editAmount = (EditText) dialogWrapper.findViewById( R.id.et_02 );    
		
		return new AlertDialog.Builder( this )
				.setTitle( R.string.share_update )
				.setView( dialogWrapper )
				.setPositiveButton( R.string.share_save, new EditItemSaveListener( this ))
				.setNeutralButton( R.string.share_delete, new EditItemDeleteListener( this ))
				.setNegativeButton( R.string.share_cancel, null )
				.create();					
	}
	
	public AlertDialog createDeleteExpenseDialog()
	{
		// Confirming runs DeleteItemListener, which deletes whatever selectedItemId holds at that
		// moment.
		return new AlertDialog.Builder( this )
			.setTitle( R.string.share_delete )
			.setMessage( R.string.share_m_expn_delete_expense )
			.setPositiveButton( R.string.share_ok, new DeleteItemListener( this ))
			.setNegativeButton( R.string.share_cancel, null )
			.create();
	}
	
	public AlertDialog createMoveItemDialog()
	{
		// This replaces whatever headerCursor held before, including the one opened by
		// loadListHeader, which is closed first. "ztxt1" is the column shown as each row's label.
		if ( headerCursor != null ) { headerCursor.close(); }
		// The lists cursor becomes headerCursor, so MoveItemListener can read the picked row's id
		// from it by the same position the dialog reports.
		headerCursor = itemQuery.queryLists(
				DiaryDatabase.EXPN_LIST
      , listId
      , EntryExporter.sortOrders[ sortOrder ] 
    );
		
		// AlertDialog shows one row per cursor row with "ztxt1" as its label, and the click's
		// which is the row position in headerCursor.
		return new AlertDialog.Builder( this )
			.setTitle( R.string.share_m_task_move_item_to_other )			
			.setCursor( headerCursor, new MoveItemListener( this ), "ztxt1" )			
			.create();
	}

	public AlertDialog createDeleteListDialog()
	{
		// Confirming runs DeleteListListener, which deletes the list and finishes the activity.
		return new AlertDialog.Builder( this )
			.setTitle( R.string.share_delete )
      .setMessage( R.string.share_m_task_delete_list_msg )
      .setPositiveButton( R.string.share_ok, new DeleteListListener( this ))
      .setNegativeButton( R.string.share_cancel, null )
      .create();
	}
	
	public AlertDialog createRenameDialog()
	{
        // Dialog 104 is removed before each show, so this runs every time and renameInput always
        // refers to the shown field.
        View dialogWrapper = LayoutInflater.from( this )
                .inflate( R.layout.diag_et1, null );
        renameInput = (EditText) dialogWrapper.findViewById( R.id.et_01 );
				
        return new AlertDialog.Builder( this )					
        .setTitle( R.string.share_m_task_rename_list )
        .setView( dialogWrapper )
        .setPositiveButton( R.string.share_save, new RenameListListener( this )) 					 
        .setNegativeButton( R.string.share_cancel, null )									
        .create();		
	}
	
	public DatePickerDialog createDatePickerDialog()
	{
	  // The start date is replaced in onPrepareDialog (case 109) with the selected expense's date
	  // or today.
	  DatePickerDialog d = new DatePickerDialog( this
          ,	new ItemDateSetListener( this )
          ,	1999
          ,	2 
          ,	28
      );
	  // The delete button clears the expense's date altogether, through ItemDateDeleteListener.
	  d.setButton3(
	  			getString( R.string.share_delete )
        ,	new ItemDateDeleteListener( this ) );
	  return d;
	}
	
	public TimePickerDialog createTimePickerDialog()
	{		    
    // Reached from ItemDateSetListener after a day is picked; the start time comes from
    // selectedDate in onPrepareDialog (case 110).
    TimePickerDialog d = new TimePickerDialog( this
            ,	new ItemTimeSetListener( this )
            ,	11     
            ,	59
            ,	MyApp.timeFormat == 1
        );
    // Its delete button keeps the picked day at 00:00, through ItemTimeDeleteListener.
    d.setButton3(
    		getString( R.string.share_delete )
        ,	new ItemTimeDeleteListener( this ) );
    return d;
	}
	
	//////////////////////////////////////////////////////////////////////////// view
	
	public void initViews()
	{
        // The theme is set before the layout is inflated, because inflated views take their
        // styling from the theme active at that moment.
        setTheme( R.style.MyLightTheme );
        setContentView( R.layout.mod_expn_list_item );
        
        // Runs after setContentView, since it looks up the header views in the inflated layout.
        initHeaderViews();
         
        addNameInput = (EditText) findViewById( R.id.et_newtask );
        addAmountInput = (EditText) findViewById( R.id.et_amount );
        addButton = (ImageView) findViewById( R.id.iv_add );
        itemListView = (ListView) findViewById( R.id.lv_01 );
        emptyView = (TextView) findViewById( R.id.tv_nodata );
        
        emptyView.setText( R.string.share_m_expn_nodata_item );
        addNameInput.setHint( R.string.share_m_expn_new_expense );
	}
		
	public void initHeaderViews()
	{
			// ll_00 takes a plain background color and ll_01, which holds the title, summary and
			// icons, takes a header background; both are chosen by MyApp.themeIndex.
			LinearLayout ll = (LinearLayout) findViewById( R.id.ll_00 );
			LinearLayout ll1 = (LinearLayout) findViewById( R.id.ll_01 );
      
      summaryView = (TextView) ll1.findViewById( R.id.tv_01 );
      titleView = (TextView) ll1.findViewById( R.id.tv_02 );
      
      ImageView ivu = (ImageView) ll1.findViewById( R.id.iv_01 );
      ImageView ivu2 = (ImageView) ll1.findViewById( R.id.iv_02 );
      ImageView ivu3 = (ImageView) ll1.findViewById( R.id.iv_03 );
      ImageView ivu4 = (ImageView) ll1.findViewById( R.id.iv_04 );
      
      // Entries 4, 8 and 7 of the theme's color row go to the outer background, the title text and
      // the summary text.
      ll.setBackgroundColor( ThemeColors.colors[ MyApp.themeIndex ][ 4 ] );
      ll1.setBackgroundResource( ThemeColors.headerBackgrounds[ MyApp.themeIndex ] );
      titleView.setTextColor( ThemeColors.colors[ MyApp.themeIndex ][ 8 ] );
      summaryView.setTextColor( ThemeColors.colors[ MyApp.themeIndex ][ 7 ] );
      
      // iv_01 is hidden, and the other three icons open the new-expense dialog (113), the list
      // "more" dialog (900) and the settings dialog (901).
      ivu.setVisibility( View.GONE );
      ivu2.setImageResource( R.drawable.ic_menu4_add );
      ivu3.setImageResource( R.drawable.ic_menu4_more_list );
      ivu4.setImageResource( R.drawable.ic_menu4_more_menu );

      ivu2.setOnClickListener( new HeaderAddClickListener( this ));
      ivu3.setOnClickListener( new HeaderListMoreClickListener( this ));	
      ivu4.setOnClickListener( new HeaderMenuClickListener( this ));	

      summaryView.requestFocus();
	}
	
	public void updateEmptyView()
	{
		// Requires itemCursor to be loaded; the "no data" text shows only when the query returned
		// no rows.
		if ( itemCursor.getCount() > 0 ) 
		{
			emptyView.setVisibility( View.GONE );  
		}
		else 
		{
			emptyView.setVisibility( View.VISIBLE );                  	
		}
	}
	 
	public void loadListHeader()
	{ 		   
		// Replaces headerCursor without closing the old one, so callers close it first, as reload
		// does.
		headerCursor = dbHelper.fetchRow(
      DiaryDatabase.EXPN_LIST
		,	listId
		);                
		// Column 1 of the list row is the list name.
		if ( headerCursor.moveToFirst() )
      {                     	
      	listName = headerCursor.getString( 1 );
      } 
		else
		{			
			// After finish the method still goes on to fill the title and summary views, using
			// listName as it stood before.
			Toast.makeText( this, R.string.share_m_task_requestedlist_notfound, Toast.LENGTH_LONG ).show();
			finish();
		}
		
		// Sums the raw stored amounts from column 3 of every row, then converts once with
		// MoneyUtils.toAmount.
		int amt = 0;
		int count = itemCursor.getCount();
		for( int i = 0; i < count; i++ )
		{
			itemCursor.moveToPosition( i );
			// moveToPosition walks the rows by index, leaving the cursor on the last row once the
			// loop ends.
			amt += itemCursor.getInt( 3 );
		}
		double dAmt = MoneyUtils.toAmount( amt );
		
		// The currency symbol and a space come before the number, in MyApp.amountFormat.
		String sAmt = MoneyUtils.format( MyApp.amountFormat, MyApp.currencySymbol + " ", dAmt );
		titleView.setText( listName );
		// With a total shown as "$ 12.50" (symbol and format as configured) over 3 rows, the
		// summary reads "$ 12.50 / 3".
		summaryView.setText( sAmt + " / " + count );
	}
			
	public void loadItems() 
	{ 
		// Replaces itemCursor without closing the previous cursor; callers that already have one
		// close it first, as DisplayOptionListener and SortOrderListener do.
		itemCursor = itemQuery.queryItems( 
        DiaryDatabase.EXPN_ITEMS
      , listId 
      ,	""
      , EntryExporter.ITEM_SORT_ORDERS[ itemSortOrder ]
    );
		// Must follow the query, because updateEmptyView reads the new cursor's count.
		updateEmptyView();
		
    // The adapter's autoRequery is false, so the list only changes when reload calls requery or
    // loadItems builds a new adapter.
    ExpnItemAdapter adapter = 
    		new ExpnItemAdapter(
    				this,
            R.layout.mod_expn_list_item_detail,						
            itemCursor,
            detailLevel
        );    
        // A fresh adapter is needed whenever detailLevel changes, because ExpnItemAdapter fixes
        // detailLevel when it is built.
        itemListView.setAdapter( adapter );      
	}


	//////////////////////////////////////////////////////////////////////////// nested classes

	/** Quick add: the name and amount typed above the list, dated now. */
	static class AddItemClickListener implements View.OnClickListener
	{
		/**
		 * Each nested listener keeps the activity that created it and works on its fields
		 * directly.
		 */
		final ListExpnItem a;
		AddItemClickListener( ListExpnItem a ) { this.a = a; }

		public void onClick( View v )
		{
			String name = a.addNameInput.getText().toString().trim();
			// An empty or all-blank name adds nothing and leaves both inputs as typed.
			if ( name.length() == 0 ) { return; }
			// The typed amount goes through EntryExporter.toStored to its stored form; the row's
			// date is the current time.
			a.itemQuery.insertItem( a.listId, name, EntryExporter.toStored( a.addAmountInput.getText().toString() ), System.currentTimeMillis() );
			a.addNameInput.setText( "" );
			a.addAmountInput.setText( "" );
			// Inputs are cleared only after a successful insert, before the list and header are
			// redrawn.
			reload( a );
		}

		/** Requeries the items and recomputes the total and count in the title bar. */
		static void reload( ListExpnItem a )
		{
			// Requery refreshes itemCursor in place, which the adapter sees without a new adapter.
			a.itemCursor.requery();
			a.updateEmptyView();
			// The header cursor is closed here because loadListHeader opens a new one. This also
			// closes the lists cursor that the move dialog may have left in headerCursor.
			if ( a.headerCursor != null ) { a.headerCursor.close(); }
			a.loadListHeader();
		}
	}

	/** Tapping an expense opens it for editing. */
	static class ItemClickListener implements AdapterView.OnItemClickListener
	{
		final ListExpnItem a;
		ItemClickListener( ListExpnItem a ) { this.a = a; }

		/**
		 * Selection must come first, since onPrepareDialog fills the edit dialog from expenseName
		 * and expenseAmount.
		 */
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			select( a, position );
			a.showDialog( 101 );
		}

		/** Takes the row at the position as the selected expense. */
		static void select( ListExpnItem a, int position )
		{
			// position is the row's index in the adapter, which is the same as its index in
			// itemCursor.
			a.itemCursor.moveToPosition( position );
			// The row id is cast to int to fit selectedItemId.
			a.selectedItemId = (int) a.itemCursor.getLong( 0 );
			a.expenseName = a.itemCursor.getString( 1 );
			a.selectedDate = a.itemCursor.getLong( 2 );
			// The stored amount is converted for display in the edit dialog; saving turns it back
			// with EntryExporter.toStored.
			a.expenseAmount = MoneyUtils.toAmount( a.itemCursor.getInt( 3 ) );
		}
	}

	static class ItemContextMenuListener implements View.OnCreateContextMenuListener
	{
		final ListExpnItem a;
		ItemContextMenuListener( ListExpnItem a ) { this.a = a; }

		public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
		{
			// The long-pressed row becomes the selection before the menu is built, so the actions
			// 100 to 103 handled in onContextItemSelected apply to it.
			ItemClickListener.select( a, ((AdapterView.AdapterContextMenuInfo) menuInfo).position );
			menu.setHeaderTitle( a.expenseName );
			menu.add( 0, 100, 0, R.string.share_edit );
			menu.add( 0, 101, 0, R.string.share_m_task_move_item_to_other );
			menu.add( 0, 102, 0, R.string.expn_cm_date );
			menu.add( 0, 103, 0, R.string.share_delete );
		}
	}

	static class DisplayOptionListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		DisplayOptionListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// which is the checked row index of the display options array, stored as the new
			// detail level.
			a.detailLevel = which;
			a.prefsEditor.putInt( "expn_item_detail_level", which ).commit();
			// The old cursor is closed before loadItems replaces it, since loadItems does not
			// close it.
			a.itemCursor.close();
			a.loadItems();
			dialog.dismiss();
		}
	}

	static class SortOrderListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		SortOrderListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Same steps as DisplayOptionListener: the index is saved, the cursor closed, and
			// loadItems queries again in the new order.
			a.itemSortOrder = which;
			a.prefsEditor.putInt( "expn_item_sort_order", which ).commit();
			a.itemCursor.close();
			a.loadItems();
			dialog.dismiss();
		}
	}

	/** Rename, delete list, reset amount, reset date. */
	static class ListMoreClickListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		ListMoreClickListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// These cases open the same dialogs as options menu items 21 to 24, in the order
			// createListMoreDialog listed them.
			switch( which )
			{
				case 0:		a.removeDialog( 104 );
									a.showDialog( 104 );		break;
				case 1:		a.showDialog( 105 );		break;
				case 2:		a.showDialog( 203 );		break;
				case 3:		a.showDialog( 201 );		break;
			}
		}
	}

	static class SettingsClickListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		SettingsClickListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Any index other than 0 opens the sort dialog.
			a.showDialog( which == 0 ? 111 : 112 );
		}
	}

	/** Confirmed reset: 23 sets the typed amount, 24 the kept date (selectedDate) on every expense of the list. */
	static class ResetConfirmListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		ResetConfirmListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// For 23, resetAmountInput is the field of dialog 203, which is always created in this
			// flow before 23 is set.
			if ( a.selectedItemId == 23 ) { a.itemQuery.resetAmounts( a.listId, EntryExporter.toStored( a.resetAmountInput.getText().toString() )); }
			else if ( a.selectedItemId == 24 ) { a.itemQuery.resetDates( a.listId, a.selectedDate ); }
			AddItemClickListener.reload( a );
		}
	}

	static class ResetAmountSaveListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		ResetAmountSaveListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Marks the pending reset as an amount reset so dialog 999 shows the amount title and
			// the confirmation applies resetAmounts.
			a.selectedItemId = 23;
			a.showDialog( 999 );
		}
	}

	static class ResetDateSetListener implements DatePickerDialog.OnDateSetListener
	{
		final ListExpnItem a;
		ResetDateSetListener( ListExpnItem a ) { this.a = a; }

		public void onDateSet( DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth )
		{
			// Resetting to now first keeps the current hour and minute, while the set call below
			// changes only the year, month and day.
			a.calendar.setTimeInMillis( System.currentTimeMillis() );
			// For example, picking a day leaves calendar on that day at the current time, and
			// dialog 202 then asks for the time.
			a.calendar.set( year, monthOfYear, dayOfMonth );
			a.showDialog( 202 );
		}
	}

	/** Reset to no date. */
	static class ResetDateDeleteListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		ResetDateDeleteListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Zero means no date, so the confirmed reset clears the date of every expense in the
			// list.
			a.selectedDate = 0;
			a.selectedItemId = 24;
			a.showDialog( 999 );
		}
	}

	static class ResetTimeSetListener implements TimePickerDialog.OnTimeSetListener
	{
		final ListExpnItem a;
		ResetTimeSetListener( ListExpnItem a ) { this.a = a; }

		public void onTimeSet( TimePickerDialog dialog, int hourOfDay, int minute )
		{
			// The day comes from calendar as ResetDateSetListener left it, so dialog 201 must have
			// been answered first.
			a.selectedDate = setTime( a.calendar, hourOfDay, minute );
			a.selectedItemId = 24;
			a.showDialog( 999 );
		}

		/** The calendar's day at hour:minute, in ms. */
		static long setTime( Calendar c, int hourOfDay, int minute )
		{
			// Hour 14 and minute 5 give the calendar's day at 14:05:00.000, returned in ms.
			c.set( Calendar.HOUR_OF_DAY, hourOfDay );
			c.set( Calendar.MINUTE, minute );
			// Seconds and milliseconds are zeroed so the stored time is exactly on the minute.
			c.set( Calendar.SECOND, 0 );
			c.set( Calendar.MILLISECOND, 0 );
			return c.getTimeInMillis();
		}
	}

	/** Reset to the picked day with no time (00:00). */
	static class ResetTimeDeleteListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		ResetTimeDeleteListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Uses the day held in calendar from ResetDateSetListener, at 00:00.
			a.selectedDate = DateUtils2.startOfDay( a.calendar.getTimeInMillis() );
			a.selectedItemId = 24;
			a.showDialog( 999 );
		}
	}

	static class NewItemSaveListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		NewItemSaveListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Same rule as quick add: a blank name is ignored and the dialog just closes.
			String name = a.newExpenseNameInput.getText().toString().trim();
			if ( name.length() == 0 ) { return; }
			a.itemQuery.insertItem( a.listId, name, EntryExporter.toStored( a.newExpenseAmountInput.getText().toString() ), System.currentTimeMillis() );
			AddItemClickListener.reload( a );
		}
	}

	static class EditItemSaveListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		EditItemSaveListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Updates the row in selectedItemId with the trimmed name and the converted amount;
			// the name is saved even when blank.
			a.itemQuery.updateItem( a.selectedItemId, a.editNameInput.getText().toString().trim(), EntryExporter.toStored( a.editAmount.getText().toString() ));
			AddItemClickListener.reload( a );
		}
	}

	/** Delete from the edit dialog goes through the delete confirmation. */
	static class EditItemDeleteListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		EditItemDeleteListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// The confirmation is rebuilt before showing; deletion happens only if it is accepted.
			a.removeDialog( 102 );
			a.showDialog( 102 );
		}
	}

	static class DeleteItemListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		DeleteItemListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Deletes the row set by the last select, then reloads the list and header.
			a.itemQuery.deleteItem( a.selectedItemId );
			AddItemClickListener.reload( a );
		}
	}

	/** Moves the selected expense to the list picked from headerCursor. */
	static class MoveItemListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		MoveItemListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// which is the position of the picked row in the lists cursor that
			// createMoveItemDialog stored in headerCursor.
			a.headerCursor.moveToPosition( which );
			// Column 0 of that cursor is the target list's id; reading it before reload matters,
			// because reload closes headerCursor.
			a.itemQuery.moveItem( a.selectedItemId, a.headerCursor.getLong( 0 ) );
			AddItemClickListener.reload( a );
		}
	}

	static class DeleteListListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		DeleteListListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// The activity ends right after, since the list it shows no longer exists.
			a.itemQuery.deleteList( a.listId );
			a.finish();
		}
	}

	static class RenameListListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		RenameListListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			String name = a.renameInput.getText().toString().trim();
			// A blank name leaves both the stored name and the title unchanged.
			if ( name.length() == 0 ) return;
			a.listName = name;
			a.itemQuery.renameList( a.listId, a.listName );
			// Only the title is updated here; the header cursor and summary are not reloaded.
			a.titleView.setText( a.listName );
		}
	}

	/** Keeps the picked day in selectedDate, then asks for the time. */
	static class ItemDateSetListener implements DatePickerDialog.OnDateSetListener
	{
		final ListExpnItem a;
		ItemDateSetListener( ListExpnItem a ) { this.a = a; }

		public void onDateSet( DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth )
		{
			// The date is only kept here; nothing is written until the time is picked or cleared
			// in dialog 110.
			Calendar c = Calendar.getInstance();
			// With an existing date its time of day is kept, so 09:30 stays 09:30 on the new day;
			// with no date the current time is used.
			if ( a.selectedDate > 0 ) { c.setTimeInMillis( a.selectedDate ); }
			c.set( year, monthOfYear, dayOfMonth );
			a.selectedDate = c.getTimeInMillis();
			a.showDialog( 110 );
		}
	}

	/** Clears the expense's date. */
	static class ItemDateDeleteListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		ItemDateDeleteListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Zero is the no-date value, so ExpnItemAdapter hides the date line for this row.
			a.selectedDate = 0;
			a.itemQuery.setItemDate( a.selectedItemId, 0 );
			AddItemClickListener.reload( a );
		}
	}

	static class ItemTimeSetListener implements TimePickerDialog.OnTimeSetListener
	{
		final ListExpnItem a;
		ItemTimeSetListener( ListExpnItem a ) { this.a = a; }

		public void onTimeSet( TimePickerDialog dialog, int hourOfDay, int minute )
		{
			// selectedDate here holds the day that ItemDateSetListener just stored.
			Calendar c = Calendar.getInstance();
			// Only the hour and minute change below; the day set in the date step stays.
			c.setTimeInMillis( a.selectedDate );
			a.selectedDate = ResetTimeSetListener.setTime( c, hourOfDay, minute );
			a.itemQuery.setItemDate( a.selectedItemId, a.selectedDate );
			AddItemClickListener.reload( a );
		}
	}

	/** Keeps the picked day with no time (00:00). */
	static class ItemTimeDeleteListener implements DialogInterface.OnClickListener
	{
		final ListExpnItem a;
		ItemTimeDeleteListener( ListExpnItem a ) { this.a = a; }

		public void onClick( DialogInterface dialog, int which )
		{
			// Keeps the day stored by ItemDateSetListener and sets its time to 00:00 before
			// writing it.
			a.selectedDate = DateUtils2.startOfDay( a.selectedDate );
			a.itemQuery.setItemDate( a.selectedItemId, a.selectedDate );
			AddItemClickListener.reload( a );
		}
	}

	static class HeaderAddClickListener implements View.OnClickListener
	{
		final ListExpnItem a;
		HeaderAddClickListener( ListExpnItem a ) { this.a = a; }
		/**
		 * Same dialog as the options menu's new item entry.
		 */
		public void onClick( View v ) { a.showDialog( 113 ); }
	}

	static class HeaderListMoreClickListener implements View.OnClickListener
	{
		final ListExpnItem a;
		HeaderListMoreClickListener( ListExpnItem a ) { this.a = a; }
		/**
		 * Opens the list menu with rename, delete, reset amount and reset date.
		 */
		public void onClick( View v ) { a.showDialog( 900 ); }
	}

	static class HeaderMenuClickListener implements View.OnClickListener
	{
		final ListExpnItem a;
		HeaderMenuClickListener( ListExpnItem a ) { this.a = a; }
		/**
		 * Opens the two-entry settings menu that leads to dialogs 111 and 112.
		 */
		public void onClick( View v ) { a.showDialog( 901 ); }
	}

	/** An expense's name and amount, and from detail level 1 its date. */
	static class ExpnItemAdapter extends ResourceCursorAdapter
	{
		/**
		 * Fixed for the adapter's lifetime, so a new detail level takes effect only when loadItems
		 * builds a new adapter.
		 */
		final int detailLevel;

		ExpnItemAdapter( Context context, int layout, Cursor c, int detailLevel )
		{
			// autoRequery is false: the adapter does not watch for content changes and relies on
			// requery or a new adapter.
			super( context, layout, c, false );
			this.detailLevel = detailLevel;
		}

		@Override
		public void bindView( View view, Context context, Cursor cursor )
		{
			// Column 2 holds the time in ms, with 0 for an expense without a date.
			long date = cursor.getLong( 2 );
			((TextView) view.findViewById( R.id.tv_item )).setText( cursor.getString( 1 ) );
			((TextView) view.findViewById( R.id.tv_amount )).setText( EntryExporter.money( cursor.getInt( 3 ) ) );
			TextView dateView = (TextView) view.findViewById( R.id.tv_date );
			// For example, detail level 0 hides every date, and detail level 1 still hides a row
			// whose date is 0.
			dateView.setVisibility( detailLevel >= 1 && date > 0 ? View.VISIBLE : View.GONE );
			// The date and time text is set even when the view is hidden, using MyApp.dateFormat
			// and MyApp.timeFormat.
			dateView.setText( DateUtils2.formatDate( MyApp.dateFormat, date ) + " " + DateUtils2.formatTime( MyApp.timeFormat, date ) );
		}
	}
}

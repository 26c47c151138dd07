/*
 * Lists diary entries flagged either as trashed or as templates, picked by the "mSelectedDispMode"
 * extra (0 trash, 1 template), and lets the user inspect, recover, edit or delete them. Each
 * onResume opens the database, and loadEntries then requeries the cursor that feeds an
 * EntryAdapter and decides whether the empty-list text shows. A list tap or a context-menu pick
 * stores entryId, position and title in fields, and the managed dialogs read them later: 0 shows
 * details, 1 confirms emptying the trash, 2 confirms a single delete. Each confirmed change calls
 * loadEntries so the list matches the database again.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.adapter.EntryAdapter;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.utils.DateUtils2;

public class PrefTrashTemp extends Activity{
  private DiaryDatabase db;
  EntryStore entryStore;
  LabelManager templateStore;
  private SharedPreferences prefs;
  
  private ImageView actionButton;
  private TextView emptyView;
  
  private ImageView iconView;
  private TextView contentView;
  
  private ListView listView;
  Cursor cursor;
  /**
   * Selection handed from a list tap or context menu to the dialogs and menu handlers; position is
   * a row index into cursor, and title is read from column 1 of that row.
   */
  long entryId;
  String title;
  int position;
  /**
   * Stays 0 when the activity starts without extras; a Bundle without the key also gives 0 from
   * getInt.
   */
  int mode = 0;//0-trash, 1-template
  
  
 @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    // mode must be read before initViews, because the header icon, label, action icon and empty
    // text are chosen from it.
    Bundle b=getIntent().getExtras();
    if(b!=null){mode = b.getInt("mSelectedDispMode");}
    
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    db=new DiaryDatabase(this);
    entryStore=new EntryStore(this,db);
    templateStore=new LabelManager(this,db);
    
    // initViews also assigns listView and actionButton, which the listeners below need, so it must
    // run before them.
    initViews();
    
    {
    	// Menu item ids 0 (edit) and 1 (delete) must match the cases in onContextItemSelected.
    	if (mode == 1){//no context menu in trash mode
    		listView.setOnCreateContextMenuListener(
    									new OnCreateContextMenuListener(){
    	    								@Override
    	    								public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo){
    	    									long contextId=((AdapterContextMenuInfo)menuInfo).id;
    	    									menu.setHeaderTitle(getString(R.string.app_name));
    	      									menu.add(0,0,0,R.string.share_edit);
    	      									menu.add(0,1,0,R.string.share_delete);
    	      									// The long-pressed row's id, position and title are
    	      									// kept in fields because onContextItemSelected and
    	      									// the delete dialog read them from there, not from
    	      									// the menu item.
    	      									entryId=contextId;
    	      									position = ((AdapterContextMenuInfo)menuInfo).position;
    	      									cursor.moveToPosition(position);
    	      									title=cursor.getString(1);
    	    								}
    								   }
    					);
    	}
    }
    
    
    actionButton.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View v){
              // removeDialog drops any cached delete-all dialog, so showDialog builds it again
              // through onCreateDialog.
              if(mode == 0){//trash, delete all
                removeDialog(1);
                showDialog(1);
              } else {//template, add 
                // Any cached detail dialog is dropped, and EditTemplate gets -1L as mSelectedId,
                // where the edit path passes the stored entry id.
                removeDialog(0);
                Intent d=new Intent(PrefTrashTemp.this,EditTemplate.class).putExtra("mSelectedId",-1L);
                startActivity(d);
              }
          }
    });
    
    
    // A tap records the row, then rebuilds detail dialog 0; because it was removed first,
    // onCreateDialog calls createDetailDialog, which reassigns iconView and contentView before
    // onPrepareDialog fills them.
    listView.setOnItemClickListener(new OnItemClickListener(){
    												   @Override
    												   public void onItemClick(AdapterView<?> a,View v,int pos,long id){
    												     position=pos;
    												     entryId=id;
    												     cursor.moveToPosition(pos);
    												     title=cursor.getString(1);
    												     removeDialog(0);
    												     showDialog(0);
    												   }
    										     }
    );
    
    
      
}
 
  @Override
  protected void onResume(){
    // The database is opened before loadEntries queries it and is closed again in onPause, so each
    // return to the screen requeries.
    db.open();
    
    loadEntries();
    updateEmptyView();
    super.onResume();
  }
  
  @Override
  protected void onPause(){
    db.close();
    
    super.onPause();
  }
  
  @Override
  protected void onDestroy(){
    // Earlier cursors are closed in loadEntries when replaced; only the last one is left to close
    // here.
    if(cursor!=null){cursor.close();}
    super.onDestroy();
  }
  
  public void loadEntries(){
    // The thumbView projection fixes the column order read by index in this class: 1 title, 2
    // note, 3 icon index, 6 creation time.
    String[] projection = EntryStore.thumbView;
    //trash flag: "T" for trashed entries, "M" for templates
    String sl=mode==0?"T":"M";
    // The previous cursor is closed before its reference is overwritten, since the new adapter
    // takes only the new cursor.
    if(cursor!=null){cursor.close();}
    cursor=db.fetchEntriesByTrash(projection,sl);
    EntryAdapter adp=new EntryAdapter(this, R.layout.pref_template_detail, cursor, mode);
    listView.setAdapter(adp);
    // Requerying can change the row count, e.g. from 1 to 0 after the last item is deleted, so the
    // empty text is checked again.
    updateEmptyView();
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState){
    super.onSaveInstanceState(savedInstanceState);
  }
  
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState){
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  
 
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
    super.onCreateOptionsMenu(menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu){
    super.onPrepareOptionsMenu(menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    return super.onOptionsItemSelected(item);
   }
  
  //Context Menu implementation
  @Override
  public boolean onContextItemSelected(MenuItem item){
    // Edit opens EditTemplate with the stored entryId; delete shows dialog 2 without removing it
    // first, so a cached instance may be reused, while onPrepareDialog still sets its message.
    switch(item.getItemId()){
      case 0:
        {//edit
          Intent d=new Intent(this,EditTemplate.class);
          d.putExtra("mSelectedId",entryId);
          startActivity(d);
        }
        break;
      case 1:{showDialog(2);}break;//delete
    }
    return true;
    }
  
  
  @Override
  protected Dialog onCreateDialog(int id){
    AlertDialog dial=null;
    // Ids: 0 detail, 1 delete all, 2 single delete; any other id yields null.
    switch(id){
      case 0:{dial=createDetailDialog();}break;
      case 1:{dial=createDeleteAllDialog();}break;
      case 2:{dial=createDeleteDialog();}break;
    }
    return dial;
  }
 
  @Override
  protected void onPrepareDialog(int id,Dialog dialog){
    switch(id){
    
      case 0:
        {
          // The cursor is also held by the list adapter, so its current row is not assumed; it is
          // moved back to the saved row before reading.
          cursor.moveToPosition(position);
          String s=cursor.getString(2);
          // Column 3 is an index into IconStore.ICONS; -1 (no icon, as a template may have) shows none.
          int i=cursor.getInt(3);
          long ltm=cursor.getLong(6);
          // The creation time becomes the date, then the day name from pattern "EEEE", then the
          // time using MyApp.timeFormat and the pattern "h:mm".
          String stm=DateUtils2.formatDate(MyApp.appContext, ltm)+" "+DateUtils2.formatWithPattern(this,"EEEE", ltm)+", "+DateUtils2.formatTime(MyApp.timeFormat, ltm, "h:mm");
          
          // Each part is a bold label, a line break, the value and a blank line, all joined into
          // one HTML string.
          String line0="<b>Entry id.</b>"+"<br>"+entryId+"<br><br>";
          String line1="<b>Created</b>"+"<br>"+stm+"<br><br>";
          String line2="<b>Title</b>"+"<br>"+title+"<br><br>";
          String line3="<b>Note</b>"+"<br>"+s+"<br><br>";
          
          String everything=line0+line1+line2+line3;
          dialog.setTitle(R.string.preftrash_entry_detail);
          // Raw newlines in the note are turned into <br>, since Html.fromHtml treats them as
          // plain spaces and a multi-line note would collapse.
          contentView.setText(Html.fromHtml(everything.replaceAll("\n","<br>")));
          if (i >= 0 && i < IconStore.ICONS.length) iconView.setImageResource(IconStore.ICONS[i]);
        }
        break;
      case 2:
        // The same dialog 2 serves both lists, so the message is chosen here on each showing and
        // overrides the one set in createDeleteDialog.
        if (mode == 0){((AlertDialog)dialog).setMessage(getString(R.string.common1_delete_entry_msg));}
        else {
        		((AlertDialog)dialog).setMessage(getString(R.string.preftrash_delete_template));
        }
      	break;
    }
  }
  
  /**
   * On OK, entryStore.deleteTrash() with no id removes the trash in bulk and loadEntries
   * requeries; Cancel has no listener and only dismisses.
   */
  public AlertDialog createDeleteAllDialog(){
    return new AlertDialog.Builder(this)
                                .setTitle(R.string.share_delete_all)
                                .setMessage(R.string.preftrash_delete_all_msg)
                                .setPositiveButton(R.string.share_ok,new DialogInterface.OnClickListener(){
                                                                         @Override
                                                                          public void onClick(DialogInterface dialog,int whichButton){
                                                                           entryStore.deleteTrash();
                                                                           loadEntries();
                                                                         }
                                                                     }
                                               )
                                .setNegativeButton(R.string.share_cancel,null)
                                .create();
    
  }
  
  
  /**
   * On OK, the entry held in entryId goes to entryStore.deleteTrash(entryId) in both modes, then
   * loadEntries refreshes the list and the empty text.
   */
  public AlertDialog createDeleteDialog(){
    return new AlertDialog.Builder(this)
                                .setTitle(R.string.share_delete)
                                .setMessage(R.string.common1_delete_entry_msg)
                                .setPositiveButton(R.string.share_ok,new DialogInterface.OnClickListener(){
                                                                         @Override
                                                                          public void onClick(DialogInterface dialog,int whichButton){
                                                                           if(mode==0){entryStore.deleteTrash(entryId);}
                                                                           else if(mode==1){entryStore.deleteTrash(entryId);}
                                                                           loadEntries();
                                                                         }
                                                                     }
                                               )
                                .setNegativeButton(R.string.share_cancel,null)
                                .create();
  }
  
  
  
  /**
   * The inflated views are kept in iconView and contentView so onPrepareDialog can fill them; the
   * content is left empty here.
   */
  public AlertDialog createDetailDialog(){
    LayoutInflater loff=LayoutInflater.from(this);
    View vi=loff.inflate(R.layout.diag_entry_detail,null);
    iconView=(ImageView)vi.findViewById(R.id.iv_01);
    contentView=(TextView)vi.findViewById(R.id.tv_01);
    return new AlertDialog.Builder(this)
                                .setTitle(R.string.preftrash_entry_detail)
                                .setView(vi)
                                .setPositiveButton(R.string.preftrash_recover,new DialogInterface.OnClickListener(){
                                                         @Override
                                                         public void onClick(DialogInterface dialog,int whichButton){
                                                           // The "N" flag takes the entry out of trash; a
                                                           // template has no trash to leave and stays one. The
                                                           // list and the empty text are then refreshed.
                                                           if(mode==0){entryStore.updateTrash(entryId,"N");}
                                                           loadEntries();
                                                           updateEmptyView();
                                                         }
                                                     }
                                               )
                                .setNeutralButton(R.string.share_delete,new DialogInterface.OnClickListener(){
                                                         @Override
                                                         public void onClick(DialogInterface dialog,int whichButton){
                                                           // Delete from the detail dialog chains to dialog 2,
                                                           // rebuilt fresh so onPrepareDialog sets the mode's
                                                           // message on it.
                                                           removeDialog(2);
                                                           showDialog(2);
                                                         }
                                                     }
                                               )
                                .setNegativeButton(R.string.share_close,null)
                                .create();
  }
  
 
  
  /**
   * Header, action button and empty text are set from mode; the action button deletes all in trash
   * mode and adds a template otherwise.
   */
  public void initViews(){
    setContentView(R.layout.shr_pref_template);
    ImageView headerIcon=(ImageView)findViewById(R.id.inc001_iv_01);
    TextView headerLabel=(TextView)findViewById(R.id.inc001_tv_01);
    actionButton=(ImageView)findViewById(R.id.inc001_iv_02);//delete all / add button
    listView=(ListView)findViewById(R.id.lv_01);
    emptyView=(TextView)findViewById(R.id.tv_nodata);
    // 0xff888888 is an opaque grey in ARGB form.
    emptyView.setTextColor(0xff888888);
    
    if(mode == 0){//trash
      headerIcon.setImageResource(R.drawable.ic_menud_delete);
      headerLabel.setText(R.string.preftrash_title1);
      actionButton.setImageResource(R.drawable.ic_menud_m_del);
      emptyView.setText(R.string.share_m_nodata_trash);
    } else {//template
        headerIcon.setImageResource(R.drawable.ic_menud_list);
        headerLabel.setText(R.string.share_template);
        actionButton.setImageResource(R.drawable.ic_menud_add);
        emptyView.setText(R.string.share_m_nodata_template);
    }
    
  }
  
  public void updateEmptyView(){
    // Shows the empty text when no cursor exists yet or it has zero rows, and hides it otherwise.
    if((cursor==null)||(cursor.getCount()<=0)){
      emptyView.setVisibility(View.VISIBLE);
      return;
    }
    emptyView.setVisibility(View.GONE);
    return;
  }
}

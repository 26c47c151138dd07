/*
 * Collects search criteria (checked tags with an OR/AND switch, an optional date range and a
 * keyword) and turns them into an SQL where clause with bound arguments and a readable summary.
 * onCreate opens the database, loads every tag into a TagFilter and clears the form. The tag and
 * date dialogs write straight into tagStore and the from/to fields, and buildQuery reads them
 * together with the keyword box when Search is pressed. The result goes to ListEntry in display
 * mode 1 as intent extras. The database stays open from onCreate until onDestroy.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.data.SearchStore;
import com.britenex.orangediarydemo.data.TagFilter;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.theme.ThemeColors;
import com.britenex.share.utils.DateUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Search form that turns tag, date-range and keyword choices into a where clause and its
 * arguments, then opens ListEntry on the result.
 */
public class ViewSearch extends Activity{
  private DiaryDatabase db;
  private SharedPreferences prefs;
  private SearchStore searchStore;
  private EntryStore entryStore;
  private EditText keywordEdit;
  Button tagButton;
  Button tagAndOrButton;
  
  Button fromDateButton;
  Button toDateButton;
  
  private Button searchButton;
  private Button refreshButton;
  private Button closeButton;
  
  /**
   * Output of buildQuery: whereArgs holds one value for each ? in whereClause, in the same order,
   * and description joins its parts with <br>.
   */
  String whereClause;
  String[] whereArgs;
  String description;
  
  TagFilter tagStore;
  
  /**
   * 0 means OR and 1 means AND; the value is also the index into andOrOptions for the button
   * label.
   */
  int andOrMode;
  static final String[] andOrOptions=new String[]{"OR","AND"};
  
  /**
   * fromTime 0 means no lower bound; fromYear, fromMonth and fromDay seed the picker, with the
   * month zero-based as Calendar uses it.
   */
  long fromTime;
  Calendar fromCalendar;
  int fromYear;
  int fromMonth;
  int fromDay;
  
  /**
   * toTime 0 means no upper bound; the to fields seed the end-date picker the same way.
   */
  long toTime;
  Calendar toCalendar;
  int toYear;
  int toMonth;
  int toDay;
  
  
  
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    if(MyApp.debug){Log.e("ViewSearch","onCreate");}
    
    db=new DiaryDatabase(this);
    entryStore=new EntryStore(this,db);
    tagStore=new TagFilter();
    prefs=PreferenceManager.getDefaultSharedPreferences(this);
    
    initViews();
    //buttons
    fromDateButton.setOnClickListener(new OnClickListener(){
                                         @Override
                                         public void onClick(View v){
                                           // Each date button rebuilds its picker dialog, and
                                           // onPrepareDialog then sets it to the stored date.
                                           removeDialog(1);
                                           showDialog(1);
                                         }
                               }
                        );
    toDateButton.setOnClickListener( new OnClickListener(){
                                       @Override
                                       public void onClick(View v){
                                         removeDialog(2);
                                         showDialog(2);
                                       }
                              }
                       );
    tagButton.setOnClickListener(
                                                       new OnClickListener(){
                                                         @Override
                                                         public void onClick(View v){
                                                           removeDialog(0);
                                                           showDialog(0);
                                                         }
                                                     }
                                              );
    tagAndOrButton.setOnClickListener(new OnClickListener(){
                                                          @Override
                                                          public void onClick(View v){
                                                            // Flips between 0 and 1 and relabels the button,
                                                            // e.g. "OR" becomes "AND".
                                                            if (andOrMode==0){andOrMode=1;}
                                                            else {andOrMode=0;}
                                                            tagAndOrButton.setText(andOrOptions[andOrMode]);
                                                          }
                                                }
                                             );
    searchButton.setOnClickListener(new OnClickListener(){
                                      @Override
                                      public void onClick(View v){
                                        // buildQuery must run before the result list starts, so
                                        // that whereClause, whereArgs and description hold the
                                        // current form values. The started list (a search
                                        // result, mode 1) gets them as extras.
                                        buildQuery();
                                        Intent d=new Intent(ViewSearch.this,ListEntry.class);
                                        d.putExtra("mSelectedDispMode",1).putExtra("mExtraSearchSelStr",whereClause).putExtra("mExtraSearchSelArgs",whereArgs).putExtra("mExtraSearchSelDesc",description);
                                        startActivityForResult(d,0);
                                      }
                            }
                           );
    refreshButton.setOnClickListener(new OnClickListener() {
		    								   @Override
		    								   public void onClick(View v) {
		    								     resetFields();
		    								   }
                               }
                              );
    closeButton.setOnClickListener(new OnClickListener() {
		    								   @Override
		    								   public void onClick(View v) {
		    								     finish();
		    								   }
                               }
                              );      
    
    //init stores
    db.open();
    prepareSearch();
    searchStore=new SearchStore(this,db);
    // Tags are read once, while the database is open; columns 0 and 1 of the cursor go to
    // loadFromCursor, and the cursor is closed right after.
    Cursor cursor=db.queryAllTags();
    tagStore.loadFromCursor(cursor,0,1);
    cursor.close();
    
    // resetFields runs last because it writes to the widgets and tagStore set up above.
    resetFields();
  }


  @Override
  protected void onResume(){
    if(MyApp.debug){Log.e("ViewSearch","onResume");}
    super.onResume();
  }
  
  
  @Override
  protected void onPause(){
    if(MyApp.debug){Log.e("ViewSearch","onPause");}
    
    super.onPause();
  }
  
  @Override
  protected void onDestroy(){
    if(MyApp.debug){Log.e("ViewSearch","onDestroy");}
    // Closed here, not in onPause, because it was opened in onCreate and stays open across pauses.
    db.close();
    super.onDestroy();
  }
  
  public void prepareSearch(){
  }
  
  
  
  @Override
  public Object onRetainNonConfigurationInstance(){
    if(MyApp.debug){Log.e("ViewSearch","onRetainNonConfigurationInstance");}
    // Returning null keeps nothing across a configuration change.
    return null;
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState){
    super.onSaveInstanceState(savedInstanceState);
    if(MyApp.debug){Log.e("ViewSearch","onSaveInstanceState");}
  }
  
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState){
    super.onRestoreInstanceState(savedInstanceState);
    if(MyApp.debug){Log.e("ViewSearch","onRestoreInstanceState");}
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig){
    if(MyApp.debug){Log.e("ViewSearch","onConfigurationChanged");}
    // The tag dialog is dropped on a configuration change, so the next tap builds it again from
    // tagStore.
    removeDialog(0);
    super.onConfigurationChanged(newConfig);
  }
 
  //MENU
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
    
    // Every item is reported as handled without any action.
    return true;
  }
  //}MENU
  
  //CONTEXT MENU
  @Override
  public boolean onContextItemSelected(MenuItem item){
    
    return true;
  }
  //}CONTEXT MENU
  
  
  
  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data){    
    super.onActivityResult(requestCode,resultCode,data);
    
  }
  
  @Override
  protected Dialog onCreateDialog(int id){
  if(MyApp.debug){Log.e("ViewSearch","onCreateDialog");}
    AlertDialog dial=null;
    
    switch(id){
      // Ids: 0 tag list, 1 start date, 2 end date; any other id yields null.
      case 0:{dial=createTagDialog();}break;
      case 1:{dial=createFromDateDialog();}break;
      case 2:{dial=createToDateDialog();}break;
    }
    return dial;
  }
  
  @Override
  protected void onPrepareDialog(int dialogId,Dialog d){
    if(MyApp.debug){Log.e("ViewSearch","onPrepareDialog");}
    switch(dialogId){
      case 1:
        ((DatePickerDialog)d).setDate(fromYear,fromMonth,fromDay);
        break;
      case 2:
        ((DatePickerDialog)d).setDate(toYear,toMonth,toDay);
        break;
      default:
        break;
    }
    
  }
  
  
  //DATE DIALOG
  
  public DatePickerDialog createFromDateDialog(){
    return new DatePickerDialog(this,
                                             new DatePickerDialog.OnDateSetListener(){
                                               @Override
                                                public void onDateSet(DatePickerDialog dp,int year,int monthOfYear,int dayOfMonth){
                                                  // fromTime becomes local midnight at the start of
                                                  // the chosen day. Calendar.set leaves MILLISECOND
                                                  // untouched, so it is cleared too, or the value
                                                  // would keep the milliseconds that fromCalendar
                                                  // had when resetDates created it.
                                                  fromTime=0;
                                                  fromYear=year;
                                                  fromMonth=monthOfYear;
                                                  fromDay=dayOfMonth;
                                                  fromCalendar.set(fromYear,fromMonth,fromDay,0,0,0);//hours, minutes, seconds
                                                  fromCalendar.set(Calendar.MILLISECOND,0);
                                                  fromTime=fromCalendar.getTimeInMillis();
                                                  fromDateButton.setText(DateUtils2.formatDate(MyApp.appContext,fromTime));
                                                }
                                            },
                                             fromYear,fromMonth,fromDay
                                   );
  }
  
  public DatePickerDialog createToDateDialog(){
    return new DatePickerDialog(this,
                                             new DatePickerDialog.OnDateSetListener(){
                                               @Override
                                               public void onDateSet(DatePickerDialog dp,int year,int monthOfYear,int dayOfMonth){
                                                 // toTime is the end (23:59:59.999) of the chosen day, so
                                                 // buildQuery's created<= takes in the whole day, as
                                                 // the period shown says.
                                                 toTime=0;
                                                 toYear=year;
                                                 toMonth=monthOfYear;
                                                 toDay=dayOfMonth;
                                                 toCalendar.set(toYear,toMonth,toDay,23,59,59);//hours, minutes, seconds
                                                 toCalendar.set(Calendar.MILLISECOND,999);
                                                 toTime=toCalendar.getTimeInMillis();
                                                 toDateButton.setText(DateUtils2.formatDate(MyApp.appContext,toTime));
                                               }
                                            },
                                            toYear,toMonth,toDay
                                   );
  }
  
  //}DATE DIALOG
  
  //SELECT MARKED TAGS
  public AlertDialog createTagDialog(){
    // The checked flags come from tagStore.checked itself, so ticks made in the dialog are what
    // buildQuery later reads.
    return new AlertDialog.Builder(this)
                                    .setTitle(R.string.share_tags)
                                    .setMultiChoiceItems(tagStore.names,tagStore.checked,
                                           new DialogInterface.OnMultiChoiceClickListener(){
                                              @Override
                                               public void onClick(DialogInterface dialog,int whichButton,boolean isChecked){
                                                 //the checked state array is already updated by the dialog
                                                 if(MyApp.debug){Log.e("ViewSearch","tagstore tagchecked:"+tagStore.checked[whichButton]);}
                                                 // The button text becomes tagStore's summary after
                                                 // each tick, and buildQuery later copies that text
                                                 // into description.
                                                 tagButton.setText(tagStore.getSummary());
                                               }
                                            }
                                                    )
                                     .setNegativeButton(R.string.share_close,null)
                                     .create();
  }
  //SELECT MARKED TAGS
  
   
  public void buildQuery(){
    // Builds the clause in sb, the summary in sh and the bound values in sa. Example: tags "work"
    // and "home" checked in OR mode plus keyword "tea" give "trash NOT IN ('T','M')  AND _id IN (
    // SELECT noteid FROM lbl WHERE label IN (?,?))  AND ( title LIKE ? OR body LIKE ? )" with args
    // work, home, %tea%, %tea%.
    String tagS=getString(R.string.share_tag);
    String dateS=getString(R.string.share_period);
    String wordS=getString(R.string.share_srch_word);
    String colon=": ";
    List<String> sa=new ArrayList<String>();
    
    StringBuilder sb=new StringBuilder();
    StringBuilder sh=new StringBuilder();
    
    // Rows flagged T (trash) or M (template) are left out; since sb is never empty after this,
    // every later condition is joined with " AND ".
    sb.append("trash NOT IN ('T','M') ");
    
    if(tagStore.names!=null){
      StringBuilder sbt=new StringBuilder();
      int len=tagStore.names.length;
      for(int i=0;i<len;i++){
        // checked is indexed in step with names, so it must be at least as long.
        if(tagStore.checked[i]){
          sa.add(tagStore.names[i]);
          if(sbt.length()>0){sbt.append(",");}
          // sbt gets one ? per checked tag, e.g. "?,?" for two tags, used only by the OR form.
          sbt.append("?");
        }
      }
      if((sa!=null)&&(sa.size()>0)){
        if(sb.length()>0){sb.append(" AND ");}
        if(sh.length()>0){sh.append("<br>");} 
        String s;
        if (andOrMode!=0){//AND MODE: entry must carry every selected tag
          StringBuilder ss=new StringBuilder();
          for(int i=0,len2=sa.size();i<len2;i++){
            if(ss.length()>0){ss.append(" AND ");}
            // AND mode repeats the subquery once per tag, each with one ?; sa already holds the
            // tags in that order, so the arguments line up.
            ss.append("_id IN ( SELECT noteid FROM lbl WHERE label=? )");
          }
          s=ss.toString();
        } else {//OR MODE: entry carries any selected tag
          s="_id IN ( SELECT noteid FROM lbl WHERE label IN ("+ sbt.toString() +")) ";
        }
        sb.append(s);
        sh.append(tagS+colon+tagButton.getText().toString());
        // The OR/AND note is only shown for more than one tag, since with one tag both forms match
        // the same entries.
        if(sa.size()>1){
          sh.append(andOrMode==0?" (Or)":" (And)");
        }
      }
    }
    
    String fromDateString="";
    String toDateString="";
    if(fromTime>0){
      if(sb.length()>0){sb.append(" AND ");}
      // Times are written into the clause as numeric literals, not as ? values, so they do not
      // shift the order of sa.
      sb.append("created>="+fromTime);
      fromDateString=DateUtils2.formatDate(MyApp.appContext,fromTime);
    }
    if(toTime>0){
      if(sb.length()>0){sb.append(" AND ");}
      sb.append("created<="+toTime);
      toDateString=DateUtils2.formatDate(MyApp.appContext,toTime);
    }
    
    
    if((fromTime>0)||(toTime>0)){
      if(sh.length()>0){sh.append("<br>");}
      // A missing bound leaves its side blank, e.g. only an end date gives the period label, ": ",
      // "~" and then that date.
      sh.append(dateS+colon+fromDateString+"~"+toDateString); 
    }
     
    String text=keywordEdit.getText().toString();
    if(MyApp.debug){Log.e("ViewSearch","word test"+text.length()+text);}
    if((text!=null)&&(text.length()>0)){
      if(sb.length()>0){sb.append(" AND ");}
      if(sh.length()>0){sh.append("<br>");}
      sb.append("( title LIKE ? OR body LIKE ? )");
      sh.append(wordS+colon+text);
      // The same pattern is added twice, once for each ? (title, then body); the % on both sides
      // makes it a substring match, so "tea" also finds "green tea".
      sa.add("%"+text+"%");
      sa.add("%"+text+"%");
    }
    
    // whereArgs stays null when the clause has no ? at all, which happens when no tag is checked
    // and the keyword is empty.
    whereArgs=null;
    if((sa!=null)&&(sa.size()>0)){
      whereArgs=new String[sa.size()];
      sa.toArray(whereArgs);
    }
    whereClause=sb.toString();
    description=sh.toString();
  }
  
 
  public void initViews(){
    // setTheme comes before setContentView so the inflated layout takes the theme, and applyTheme
    // comes after it because it looks up views.
    setTheme(R.style.MyLightTheme);
    setContentView(R.layout.view_search);
    applyTheme();
    
    //init widgets
    keywordEdit=(EditText)findViewById(R.id.et_srchword);
    
    tagButton=(Button)findViewById(R.id.bt_tag);
    tagAndOrButton=(Button)findViewById(R.id.bt_tag_andor);
    
    fromDateButton=(Button)findViewById(R.id.bt_date_f);
    toDateButton=(Button)findViewById(R.id.bt_date_t);
    
    searchButton=(Button)findViewById(R.id.inc202_bt_01);
    refreshButton=(Button)findViewById(R.id.inc202_bt_02);
    closeButton=(Button)findViewById(R.id.inc202_bt_03);
    
    searchButton.setText(R.string.share_search);
    refreshButton.setText(R.string.share_refresh);
    closeButton.setText(R.string.share_close);
    
    searchButton.setText(R.string.share_search);
    refreshButton.setText(R.string.share_refresh);
    closeButton.setText(R.string.share_close);
  }
  
  public void applyTheme(){
    LinearLayout ll0=(LinearLayout)findViewById(R.id.ll_00);
    LinearLayout ll1=(LinearLayout)findViewById(R.id.ll_01);
    TextView tv0=(TextView)findViewById(R.id.tv_header);
    TextView tv1=(TextView)findViewById(R.id.tv_label);
    
    //set background
    ll0.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][0]);
    ll1.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);
    
    //set label colors
    tv0.setTextColor(ThemeColors.colors[MyApp.themeIndex][8]);
    tv1.setVisibility(View.GONE);
    
    return;
  }
  
  public void resetFields(){
    keywordEdit.setText("");
    
    tagButton.setText("");
    tagStore.setSelected(null);
    // andOrMode itself keeps its value; only the button label is brought back in line with it.
    tagAndOrButton.setText(andOrOptions[andOrMode]);
    
    fromDateButton.setText("");
    toDateButton.setText("");
    
    resetDates();
    return;
  }
  
  public void resetDates(){
    // Both times at 0 mean no date bound until a date is picked; the fresh Calendars hold the
    // current time, so both pickers open on today.
    fromTime=0;
    toTime=0;
    fromCalendar=Calendar.getInstance();
    fromYear=fromCalendar.get(Calendar.YEAR);
    fromMonth=fromCalendar.get(Calendar.MONTH);
    fromDay=fromCalendar.get(Calendar.DAY_OF_MONTH);
    
    toCalendar=Calendar.getInstance();
    toYear=toCalendar.get(Calendar.YEAR);
    toMonth=toCalendar.get(Calendar.MONTH);
    toDay=toCalendar.get(Calendar.DAY_OF_MONTH);
  }
}

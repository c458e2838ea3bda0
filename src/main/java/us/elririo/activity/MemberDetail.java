/*
 * Member editing screen that hosts a detail fragment and fills it from the launching intent. The
 * fragment gets either an existing family member found by ID, or a new member built from name,
 * email, phone and type extras. Save and delete are delegated to the fragment; when it reports the
 * stored member back through onDownloaded, the screen returns RESULT_OK and closes. The signup
 * flag changes the action bar icon and what Up does, and each resume takes the window out of
 * fullscreen after a short delay.
 */
package us.elririo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import us.elririo.R;
import us.elririo.model.MemberModel;
import us.elririo.system.IOnResultListener;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;
import us.elririo.view.MemberDetailFragment;

/**
 * 
 * New member edit view.
 * 
 */
public class MemberDetail extends BaseFamilySessionActivity implements IOnResultListener<MemberModel> {

  private static final String TAG = "AlertUsMemberDetail";
  private MemberDetailFragment mMemberView;

  @Override
  protected void onCreate( final Bundle savedInstanceState ) {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	  // The settings icon is shown only outside signup; both action bar changes are made before
	  // super.onCreate.
	  if( !getIntent().getBooleanExtra("us.elririo.EXTRA_FROM_SIGNUP", false)) {
      getSupportActionBar().setIcon(R.drawable.ic_actionbar_top_settings);
	  }
    super.onCreate( savedInstanceState );
    setContentView( R.layout.new_member );

    // The fragment can only be found after setContentView. Its member type is set here from the
    // extra, while the member itself is filled in later in onReady.
    mMemberView = (MemberDetailFragment) getSupportFragmentManager().findFragmentById(R.id.memberDetail);
    if(getIntent().hasExtra("us.elririo.EXTRA_MEMBER_TYPE")) {
      mMemberView.setMemberType((MemberModel.MemberType) getIntent().getSerializableExtra("us.elririo.EXTRA_MEMBER_TYPE"));
    }
  }

  /**
   * Created on the first resume and reused, so each later resume only posts another delayed task
   * to the same handler.
   */
  Handler handler;
  
  @Override
  public void onResume() {
    super.onResume();
    // After 300 ms the window gets the force-not-fullscreen flag and loses the fullscreen flag,
    // then the content view is invalidated and laid out again so the change shows.
    Runnable run = new Runnable() {
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(android.R.id.content).invalidate();
            findViewById(android.R.id.content).requestLayout();
          }
        });
      }
    };
    if (null == handler) {
      handler = new Handler();
    }
    handler.postDelayed(run, 300);
    
  }

  @Override
  public boolean onCreateOptionsMenu( final Menu menu ) {
    getSupportMenuInflater().inflate( R.menu.member_detail, menu );
    MemberModel modelMember = mMemberView.getMember();
    // Only a parent may remove an already stored member other than themselves
    if (null != modelMember 
    		&& getAlertUs().getMemberType() == MemberModel.MemberType.PARENT
    		&& null != modelMember.getId()
    		&& !getAlertUs().getMemberID().contentEquals(modelMember.getId())) {
    	getSupportMenuInflater().inflate(R.menu.remove, menu);    	
    }
    return super.onCreateOptionsMenu( menu );
  }

  @Override
  public boolean onOptionsItemSelected( final MenuItem item ) {
    boolean ret = true;
    switch( item.getItemId() ) {
    case R.id.menu_save:
      onSave();
      break;
    case R.id.menu_delete:
      onDelete();
      break;
    case android.R.id.home:
      // Inside signup, Up acts like Back. Otherwise settings open only when the signup-started
      // preference is false, and the screen finishes either way.
      if(getIntent().getBooleanExtra("us.elririo.EXTRA_FROM_SIGNUP", false)) {
        onBackPressed();
        break;
      }
      if (!Preferences.readBoolean(getBaseContext(), Preferences.ISSIGNUPSTARTED)) {
          Intentor.startSettings(this, true);
      }
      finish();
      break;
    default:
      ret = super.onOptionsItemSelected( item );
    }
    return ret;
  }

  private void onDelete() {
    mMemberView.delete(this);
  }
    @Override
  protected void onReady() {
    super.onReady();
    Intent i = getIntent();
    final String memberID = i.getStringExtra( "us.elririo.EXTRA_MEMBER_ID" );
    if ( null != memberID ) {
      mMemberView.setMember( getAlertUs().getFamily().getMember( memberID ) );
    } else if (i.hasExtra( "us.elririo.EXTRA_MEMBER_NAME" )) {
    	// Built from the intent extras; any missing string or type extra leaves that field null.
    	MemberModel requiredMember = new MemberModel(getAlertUs().getFamily());
    	requiredMember.setEmail( i.getStringExtra( "us.elririo.EXTRA_MEMBER_EMAIL" )  );
    	requiredMember.setName( i.getStringExtra( "us.elririo.EXTRA_MEMBER_NAME" ) );
    	requiredMember.setPhoneNumber( i.getStringExtra( "us.elririo.EXTRA_MEMBER_PHONE" )  );
    	requiredMember.setPhonePrefix( i.getStringExtra( "us.elririo.EXTRA_MEMBER_PHONE_PREFIX" ) );
    	requiredMember.setType((MemberModel.MemberType) getIntent().getSerializableExtra("us.elririo.EXTRA_MEMBER_TYPE"));
    	mMemberView.setMember(requiredMember);
    }
  }

  public void onSave() {
    // The activity is both the context and the result listener, so onDownloaded below receives the
    // stored member.
    mMemberView.store(this, this);
  }

	@Override
	public void onDownloaded(MemberModel result) {
	  // RESULT_OK goes to whichever activity started this one for a result, and the screen then
	  // closes.
	  setResult(Activity.RESULT_OK);
		finish();
	}

}

/*
 * Shows snapshots captured from a paired remote app as pages in a ViewPager. A capture button
 * sends a CAPTURE command through PairingController. When a CAPTURE command is later received, its
 * first parameter names a server file that BinaryDownloader fetches; the completion listener
 * decodes it, writes a full-quality JPEG and, for wide pictures, a scaled ".thumb" copy into
 * app-private storage, then puts the item first in the list and jumps to page 0. snapshotItems is
 * the list shared by the pager adapter, the numbering text, delete and save, and loadFolder must
 * fill it before initControl reads it. Save copies the private file to a folder on external
 * storage on a worker thread and then asks the media scanner to index it.
 */
package com.fenmevik.remote.view.subcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.downloader.BinaryDownloader;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.view.subcontrol.snapshot.SnapshotImageView;
import com.fenmevik.remote.view.subcontrol.snapshot.SnapshotItem;
import com.fenmevik.share.view.GTLoadingView;
import com.fenmevik.util.GTDebugHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SnapshotControl extends Fragment 
{
    /**
     * Message codes for loadingHandler, so the loading view is only changed on the handler's
     * thread even when a worker thread asks.
     */
    private static final int LOADING_HIDE               = 0;
    private static final int LOADING_SHOW               = 1;
	/**
	 * Pictures at or below this width get no thumbnail; wider ones get a ".thumb" copy scaled down
	 * to exactly this width.
	 */
	private static final int LOWQUALITY_WIDTH			= 480;
	
	/**
	 * Target folder for saved copies, built once when the class loads; it ends with a slash, so a
	 * file name is appended directly.
	 */
	private static final String saveSnapShotDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GOMRemote/";
	
	private BinaryDownloader downloader							= null;
	private ImageViewPagerAdapter pagerAdapter 					= null;
	private LinearLayout ly_captureBT							= null;
	private Button bt_land_capture 								= null;

	private ViewPager viewPager									= null;
	/**
	 * Newest first, because both loadFolder and a finished download insert at index 0.
	 */
	private ArrayList<SnapshotItem> snapshotItems				= null;
	/**
	 * Sent with every command; it stays null when the fragment has no arguments.
	 */
	private RemoteCommand.GomApp targetApp						= null;

	protected RelativeLayout rly_main 							= null;
	protected GTLoadingView loadingView							= null;
	protected RelativeLayout rly_snap_control					= null; 
	private View _baseView = null;

	/**
	 * Page index last reported by onPageSelected; delete and save act on the item at this index.
	 */
	private int currentIndex									= 0;
	// 버튼 표시 및 숨김 상태 변수 
	private boolean nextContVisibility 							= true;
	
	/**
	 * Stores the target's string form under "target"; onCreate turns it back into a GomApp with
	 * the same key.
	 */
	public static SnapshotControl create(RemoteCommand.GomApp target) {
		SnapshotControl fragment = new SnapshotControl();
		
		Bundle args = new Bundle();
		args.putString("target", target.getString());
		fragment.setArguments(args);
		
		return fragment;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		if(arguments != null) {
			String target = arguments.getString("target");
			targetApp = RemoteCommand.GomApp.getAppByString(target);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.snapshot_control_view, container, false);
		_baseView = v;
		
        // loadFolder has to run before initControl, which reads snapshotItems.size() straight
        // away.
        loadFolder();
		initLoadingView(v);
		initControl(v);
		
		// Registered here and unregistered in onDestroyView, so received commands reach the
		// fragment only while its views exist.
		PairingController.getInstance().registerEventListener(pairingEventListener);
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		PairingController.getInstance().unregisterEventListener(pairingEventListener);
		
		super.onDestroyView();
	}
	
	private void initControl(View base) {
		// 버튼
        this.ly_captureBT = (LinearLayout)base.findViewById(R.id.ibt_layout_capture);
        this.ly_captureBT.setOnClickListener(captureClick);
		
		pagerAdapter = new ImageViewPagerAdapter();
		viewPager = (ViewPager)base.findViewById(R.id.pager_img_pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setSelected(true);

		base.findViewById(R.id.rly_snap_touch_pad).setOnClickListener(controlClickListener);

		rly_snap_control = (RelativeLayout)base.findViewById(R.id.rly_snap_control);

		base.findViewById(R.id.bt_snap_delete).setOnClickListener(controlClickListener);
		base.findViewById(R.id.bt_snap_save).setOnClickListener(controlClickListener);

		// 가로 캡쳐 버튼
		bt_land_capture = (Button)base.findViewById(R.id.bt_snap_land_capture);
		bt_land_capture.setOnClickListener(this.captureClick);
		// Starts hidden; only onConfigurationChanged with a landscape orientation shows it.
		bt_land_capture.setVisibility(View.GONE);

		// With snapshots the overlay takes the state held in nextContVisibility (true on a fresh
		// fragment, so shown); with none it is hidden. Either call flips nextContVisibility.
		if(snapshotItems.size() > 0)
        {
            this.onShowSnapControl(this.nextContVisibility);
        }
        else
        {
            this.onShowSnapControl(false);
        }		
	}	
	
	protected void initLoadingView(View v){
		rly_main = (RelativeLayout)v.findViewById(R.id.rly_control_snapshot);
		
		loadingView = new GTLoadingView(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

		loadingView.setLayoutParams(params);
		rly_main.addView(loadingView);
		// Added hidden; downloads and saves switch it on.
		loadingView.setProgressStatus(false);		
	}
	
	private void sendCommand(RemoteCommand.Command command) {
		PairingController.getInstance().sendCommandWithTargetApp(command, targetApp);
	}

	// 내부 저장소의 스냅샷 이미지 목록 로드
	private void loadFolder() {
			// Any file in the private files directory whose name ends in "jpg" becomes an item, so
			// ".thumb" copies are skipped. Each is inserted at 0, which reverses the order
			// listFiles returns.
			File rootDir = getActivity().getFilesDir();
			File [] files = rootDir.listFiles();
			
			snapshotItems = new ArrayList<SnapshotItem>();
			for(int i=0; i<files.length; i++)
			{
				File file = files[i];
				if(file.getName().endsWith("jpg"))
				{
					snapshotItems.add(0, new SnapshotItem(file.getName()));
				}
			}
	}
	protected void onCommandReceived(RemoteCommand remoteCommand) {
		
		// Only CAPTURE is handled; every other received command is ignored.
		switch(remoteCommand.runCommand) {
		case CAPTURE:
			downloadCaptureImage(remoteCommand);
			break;
		default:
			break;
		}
	}
	
	// 캡쳐 이벤트 발생
	PairingController.OnEventListener pairingEventListener = new PairingController.OnEventListener() {
		
		@Override
		public void onEvent(PairingController.Event event, Object param) {
			// param is cast to RemoteCommand only for COMMAND_RECEIVED events.
			if(PairingController.Event.COMMAND_RECEIVED == event) {
				onCommandReceived((RemoteCommand)param);
			}
		}
	};
	
	// 로딩 표시 및 숨김 핸들러
	private Handler loadingHandler = new Handler() {
		
		// Runs on the thread that created the handler, so FileCopyRunnable can post LOADING_HIDE
		// from its worker thread.
		public void handleMessage(Message msg) {
			if(msg.what == LOADING_SHOW)
			{
				if( loadingView != null )
				{
					loadingView.setProgressStatus( true );
				}
			}
			else if(msg.what == LOADING_HIDE)
			{
				if(loadingView != null) loadingView.setProgressStatus( false );
			}
		}
	};
	
	// 다운로드 컨트롤 
	protected void downloadCaptureImage(RemoteCommand command) {
		showDebugMessage("캡쳐 이벤트 받음 다운로드 시작 2");
        // The server path is also stored on the downloader with addParams, so the completion
        // listener reads it back with getParams(0) to name the local file.
        String filePath = command.getParam(0);
		String serverIP = PairingController.getInstance().getServerIP();
		int serverPort = PairingController.getInstance().getServerPort();
		// A new downloader per capture; the field holds only the latest one.
		downloader = new BinaryDownloader(serverIP, serverPort);
		downloader.startDownload(imageDownloadCompleteListener, filePath);
		downloader.addParams(filePath);
		
		if( loadingView != null ) 
		{
			loadingView.setProgressStatus( true );
		}
		// Both capture buttons stay disabled until onComplete or onFail enables them again, so no
		// second capture is requested mid-download.
		if(this.ly_captureBT != null)
		{
			this.ly_captureBT.setEnabled(false);
		}
		if(this.bt_land_capture != null)
		{
			this.bt_land_capture.setEnabled(false);
		}
	}
	
	// 스냅샷 다운로드 완료 리스너 
	private BinaryDownloader.OnDownloadCompleteListener imageDownloadCompleteListener
		= new BinaryDownloader.OnDownloadCompleteListener() 
	{
		@Override
		public void onComplete(BinaryDownloader downloader) {
			showDebugMessage("다운로드 완료 3");
            SoftReference<Bitmap> originBmp;
            // 파일이름 및 바이너리 생성
			ByteArrayInputStream bitmapData = downloader.getDownloadInputStream();
			// Drops the server's directories, e.g. "C:\shots\a.jpg" becomes "a.jpg".
			String fileName = splitFileName( downloader.getParams( 0 ) );
			
			// A null name skips saving and the list update, and ends as a failed download.
			if( null != fileName )
			{
				BitmapFactory.Options option = new BitmapFactory.Options();
				// A sample size of 1 decodes at full resolution.
				option.inSampleSize = 1;

				 originBmp = new SoftReference<Bitmap>(BitmapFactory.decodeStream(bitmapData, null, option));
				// Data that decodes to no picture ends as a failed download too.
				if( null == originBmp.get() )
				{
					onFail(downloader);
					return;
				}
				// 원본 저장
				saveImageFile( fileName, originBmp.get(), 100 );

				// Example: a 1920x1080 picture gives ratio 4.0 and height round(1080 / 4.0) = 270,
				// so a 480x270 copy at quality 85 is saved as "a.jpg.thumb".
				if(LOWQUALITY_WIDTH < originBmp.get().getWidth())
				{
					float ratio = originBmp.get().getWidth() / (float)LOWQUALITY_WIDTH; 
					int lowQualityHeight = Math.round(originBmp.get().getHeight() /  ratio);
					
					GTDebugHelper.ELog("해상도 낮은 이미지 저장 ratio "+ ratio+" rowHeight "+lowQualityHeight);
					SoftReference<Bitmap> lowQualityBmp = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(originBmp.get(), LOWQUALITY_WIDTH, lowQualityHeight, true));
					saveImageFile( fileName+".thumb", lowQualityBmp.get(), 85 );
					lowQualityBmp.get().recycle();
					lowQualityBmp.clear();
				}
				// The bitmaps are recycled right after they are written, freeing their pixel
				// memory before the list and pager are updated.
				originBmp.get().recycle();
				originBmp.clear();
				
				if(bitmapData != null)
				{
					try {
						bitmapData.close();
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
			
				SnapshotItem item = new SnapshotItem(fileName);

				if( loadingView != null ) 
				{
					loadingView.setProgressStatus( false );
				}
				if(snapshotItems != null)
				{
					snapshotItems.add(0, item);
				}
				if(pagerAdapter != null)
				{
					pagerAdapter.notifyDataSetChanged();
				}
				
				// Shows the new first page.
				viewPager.setCurrentItem(0);

				if(ly_captureBT != null)
				{
					ly_captureBT.setEnabled(true);
				}
				if(bt_land_capture != null)
				{
					bt_land_capture.setEnabled(true);
				}				
			}
			else
			{
				onFail(downloader);
			}
		}
		
		@Override
		public void onFail(BinaryDownloader downloader) {
			// Undoes what downloadCaptureImage set: hides the loading view and enables both
			// capture buttons.
			if( loadingView != null ) 
			{
				loadingView.setProgressStatus( false );
			}
			if(ly_captureBT != null)
			{
				ly_captureBT.setEnabled(true);
			}
			if(bt_land_capture != null)
			{
				bt_land_capture.setEnabled(true);
			}

			showDebugMessage("다운로드 실패 4");
		}
	};
	
	// 파일 이름에서 \ 및 / 경로를 잘라낸다
	protected String splitFileName(String path)
	{
		if(path == null)
		{
			return null;
		}
		
		// Cuts after whichever separator comes last; with neither, pos is -1 and the whole string
		// is kept. "." and ".." give null, which the download listener treats as failure; a path
		// ending in a separator gives an empty name.
		int pos = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
		String name = path.substring(pos + 1, path.length());
		if(name.equals(".") || name.equals(".."))
		{
			return null;
		}
		return name;
	}
	
	// MEDIA에 등록
	void snapshotMediaScanning()
	{
		// Announces the whole save folder with a media-mounted broadcast.
		getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + saveSnapShotDir)));
	}	
	
	void fileMediaScanning(String fileToScan) 
	{		
		// Asks the media scanner to index one file by its file URI; FileCopyRunnable calls this
		// after each copy.
		Uri uri = Uri.parse("file://"+fileToScan);
		Intent intentForScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intentForScan.setData(uri);
		getActivity().sendBroadcast(intentForScan);
	}

	void registerImageToMediaDB(String filePath)
	{
		try 
		{
			// Inserts the image into MediaStore with a fixed title and description; a missing file
			// is only printed.
			MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), filePath, "GOMRemote", "GomRemote");
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
	}	
	
	// 스냅샷 이미지 저장 함수
	private void saveImageFile(String name, Bitmap bmp, int quality)
	{
		FileOutputStream fos;
		try {
			// MODE_PRIVATE writes into the files directory that loadFolder lists and replaces any
			// file of the same name; any exception is printed and the file is left unsaved.
			fos = getActivity().openFileOutput(name, Context.MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
			fos.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener captureClick = new View.OnClickListener() 
	{
		public void onClick(View v) {
			// Only sends the request; the picture arrives later as a received CAPTURE command
			// handled by downloadCaptureImage.
			sendCommand(RemoteCommand.Command.CAPTURE);
			showDebugMessage("캡쳐 전송 1");
		}
	};
	
	// 스냅 아이템 처기 처리 
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() 
	{
		// 페이지 스크롤 완료
		@Override
		public void onPageSelected(int index) 
		{
			// Kept for delete and save, which act on this index.
			currentIndex = index;
			refreshNumberingHandler.sendEmptyMessage(0);
		}
		// 페이지 스크롤 이동
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
			// Any scroll movement hides the overlay, which also sets nextContVisibility to true,
			// so the next tap shows it again.
			onShowSnapControl(false);
			refreshNumberingHandler.sendEmptyMessage(0);
		}
		// 스크롤 상태가 변화했을 때 
        @Override
        public void onPageScrollStateChanged( int state )
        {
        }
	};
	
	// 뷰페이저  
	public class ImageViewPagerAdapter extends PagerAdapter { 
	    
	    @Override
	    public int getItemPosition( Object object ) {
	        // POSITION_NONE makes the pager destroy and rebuild every page on
	        // notifyDataSetChanged, so an insertion at 0 or a deletion shifts the pages to match
	        // the list.
	        return POSITION_NONE;
	    }
	    
	    @Override
	    public void destroyItem(View container, int position, Object object)
	    {
	    	SnapshotImageView snap = (SnapshotImageView)object;
	    	// The page is cleaned before it is detached from the pager.
	    	snap.cleanView();
	        ((ViewPager)container).removeView((View)object);
	    }
	
	    public int getCount() {
	    	return snapshotItems != null ? snapshotItems.size() : 0;
	    }
	
	    public Object instantiateItem(View container, int position) { 
	    	SnapshotImageView view = new SnapshotImageView(getActivity());
	    	// Every page shares the control listener, so tapping the image toggles the overlay
	    	// just like the touch pad.
	    	view.setOnClickListener(controlClickListener);
	    	view.loadBitmap(snapshotItems.get(position));

	        ((ViewPager)container).addView(view, 0);
	        
	        // Pages are created as the pager fills, so the numbering is refreshed each time.
	        refreshNumberingHandler.sendEmptyMessage(0);
	        return view; 
	    }
	
		@Override
		public boolean isViewFromObject(View v, Object arg) {
			return v == arg; 
		}
	
		@Override
		public void finishUpdate(View container) { }
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) { }
		
		@Override
        public Parcelable saveState() { return null; }

		@Override
		public void startUpdate(View container) { } 
	}
	
	// 스냅사진 컨트롤 클릭 이벤트 
	private View.OnClickListener controlClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.rly_snap_touch_pad:
				case R.id.img_snapshot:
					// onShowSnapControl flips nextContVisibility, so repeated taps alternate
					// between show and hide.
					onShowSnapControl(nextContVisibility);
					break;
				case R.id.bt_snap_delete:
					onDeleteFile(currentIndex);
					break;
				case R.id.bt_snap_save:
					onSaveFile(currentIndex);
					break;
				default: break;
			}
		}
	};	
	
	private Handler refreshNumberingHandler = new Handler() 
	{
		
		public void handleMessage(Message msg) 
		{
			// Builds "current/total" from the pager's current item, e.g. index 2 of 5 items shows
			// "3/5"; an empty list shows empty text.
			TextView snapshotNumberingView = (TextView)_baseView.findViewById(R.id.textViewNumbering);
			if(snapshotNumberingView != null)
			{
				String numbering = "";
				if(snapshotItems.size() > 0)
				{
					numbering = String.format("%d/%d", viewPager.getCurrentItem()+1, snapshotItems.size());
				}
				
				snapshotNumberingView.setText(numbering);
			}
		}
	};
	
	// 스냅 사진 컨트롤 세팅
	private void onShowSnapControl(boolean state)
	{
		// Sets both the control bar and the numbering text to the same visibility, then stores the
		// opposite of state so the next toggle reverses it.
		int visibility;
		if(!state)
		{
        	visibility = View.GONE;
        }
        else
        {
        	visibility = View.VISIBLE;
        }
		RelativeLayout snapshotControlLayout = (RelativeLayout)_baseView.findViewById(R.id.rly_snap_control);

        if( null != snapshotControlLayout )
        {
            snapshotControlLayout.setVisibility( visibility );
        }
        
		TextView snapshotNumberingView = (TextView)_baseView.findViewById(R.id.textViewNumbering);
		if(snapshotNumberingView != null)
		{
			snapshotNumberingView.setVisibility( visibility );
		}
        // 버튼 상태 정의 
        nextContVisibility = !state;
	}
	
	// 파일 저장 
	protected void onSaveFile(int index) 
	{
		if(snapshotItems != null && !snapshotItems.isEmpty())
		{
			// The private file name is reused as the file name in the save folder.
			String originName = snapshotItems.get(index).getOriginPath();
			String saveFilePath = saveSnapShotDir + originName;
			loadingHandler.sendEmptyMessage(LOADING_SHOW);
			// The copy runs off the main thread; the runnable hides the loading view when it is
			// done.
			Thread saveThread = new Thread(new FileCopyRunnable(originName, saveFilePath));
			saveThread.start();
		}
	}

	protected void onDeleteFile(int index) {
		if(snapshotItems != null && !snapshotItems.isEmpty())
		{
			GTDebugHelper.ELog("onDeleteFile : "+index);

			String deleteFilePath = snapshotItems.get(index).getOriginPath();
			String deleteThumbFilePath = snapshotItems.get(index).getThumbImagePath();
			// The item leaves the list before the files are deleted and the pager is notified, so
			// the rebuilt pages no longer include it.
			snapshotItems.remove(index);
			deleteFile(deleteFilePath);
			deleteFile(deleteThumbFilePath);
			pagerAdapter.notifyDataSetChanged();		
			refreshNumberingHandler.sendEmptyMessage(0);
		}
	}
	
	private void deleteFile(String name)
	{
		// A null name, such as a missing thumbnail path, is skipped.
		if(name != null)
		{
			File deleteFile = getActivity().getFileStreamPath(name);
			if(deleteFile != null)
			{
				deleteFile.delete();
			}
		}
	}
	
	private void copyFile(String originFileName, String toFilePath) 
    {    //파일복사 
        File saveDir = new File(saveSnapShotDir);
		if(!saveDir.exists())
		{
			// mkdir creates only the last folder level.
			saveDir.mkdir();
		}
		
        FileInputStream inputStream = null;    
        FileOutputStream outFileStream = null;
		FileChannel originChannel = null;
		FileChannel outChannel = null;
        try { 
            inputStream = getActivity().openFileInput(originFileName); 
            outFileStream = new FileOutputStream(toFilePath);
            originChannel = inputStream.getChannel();          
            outChannel = outFileStream.getChannel();  
            // The source channel's size sets how many bytes transferTo copies, starting at
            // position 0.
            long size = originChannel.size(); 
            //From초기값 부터 To까지의 양만큼 outChannel로 씀 
            //고속으로 데이터 전송 시: transferTo() 및 transferFrom() 메서드     
            originChannel.transferTo(0, size, outChannel); 
        } catch(FileNotFoundException fe) { 
            fe.printStackTrace(); 
        } catch(IOException ioe) { 
            ioe.printStackTrace(); 
        } finally {
        	// Channels are closed before their streams, each group in its own try, so a failure in
        	// one still lets the other close.
        	try {
            	if(outChannel != null) outChannel.close();
            	if(originChannel != null) originChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	try {
        		if(inputStream != null) inputStream.close();    
                if(outFileStream != null) outFileStream.close();   
			} catch (IOException e) {
				e.printStackTrace();
			}        	
        }
    }
	
	private class FileCopyRunnable implements Runnable
	{
		String _originFileName = null;
	    String _toFilePath = null;
	    public FileCopyRunnable(String originFileName, String toFilePath)
	    {
	    	_originFileName = originFileName;
	    	_toFilePath = toFilePath;
	    }
		
		@Override
		public void run() 
		{
			// The copy finishes before scanning starts, so the scanner sees the complete file.
			copyFile(_originFileName, _toFilePath); 	
			loadingHandler.sendEmptyMessage(LOADING_HIDE);
			fileMediaScanning(_toFilePath);
		}
	}
	
	
	/**
	 * The body is empty, so the debug messages passed here have no effect.
	 */
	private void showDebugMessage(String msg)
	{
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{	
		// 가로로 전환된 경우 컨트롤 박스를 못쓰도록 설정
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Landscape hides the bottom capture bar, shows the landscape capture button and shows
			// the overlay.
			showSnapshotMainControl(false);	
			onShowSnapControl(true);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// Portrait restores the bottom capture bar and hides the overlay.
			showSnapshotMainControl(true);
			onShowSnapControl(false);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	// 세로 모드일경우 하단에 스냅 캡쳐가 있음
	private void showSnapshotMainControl(boolean state)
	{
		// The two capture controls are always opposite: one visible, the other gone.
		if(state)
		{
			if(ly_captureBT != null) ly_captureBT.setVisibility(View.VISIBLE);
			if(bt_land_capture != null) bt_land_capture.setVisibility(View.GONE);
		}
		else
		{
			if(ly_captureBT != null) ly_captureBT.setVisibility(View.GONE);
            if(bt_land_capture != null) bt_land_capture.setVisibility(View.VISIBLE);
		}
	}
}

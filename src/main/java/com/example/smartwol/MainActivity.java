/*
 * Sends a Wake-on-LAN magic packet over UDP, using a target MAC and address that the user edits in
 * a settings dialog and that persist in the "setting" SharedPreferences. onCreate loads the six
 * MAC parts, four IP parts and the address into fields and builds one reusable dialog, whose
 * confirm button writes the edits back to both fields and preferences. A button tap starts MyTask,
 * which runs wol() off the UI thread and then marks the button as sent. The next tap, or the retry
 * menu item, clears that state.
 */
package com.example.smartwol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MainActivity extends Activity {

	private MyTask mTask;
	private ImageButton wolBtn;
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private TextView text;
	private View view;
	/**
	 * Six hex octet strings, one per dialog field; wol parses each in base 16.
	 */
	private String[] mac=new String[6];
	/**
	 * Four dotted-quad parts, used by wol only when address is empty.
	 */
	private String[] ip=new String[4];
	private String address;
	/**
	 * True after a successful send; it makes the next button tap reset the display instead of
	 * sending.
	 */
	private boolean sent=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        wolBtn=(ImageButton)findViewById(R.id.wolBtn);
        text=(TextView)findViewById(R.id.text);
        // Keys are "mac0".."mac5", "ip0".."ip3" and "address", each defaulting to "" when never
        // saved.
        SharedPreferences share=getSharedPreferences("setting", MODE_PRIVATE);
        for(int i=0;i<6;i++){
        	mac[i]=share.getString("mac"+i,"");
        }
        for(int i=0;i<4;i++){
        	ip[i]=share.getString("ip"+i,"");
        }
        address=share.getString("address","");
        // Inflated once and kept, so showSettingsDialog, resetBtn_OnClick and the confirm button
        // all work on the same EditTexts.
        view=getLayoutInflater().inflate(R.layout.dialog, null);
        builder=new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setNegativeButton("取消", null);
        // Copies all eleven fields into the arrays and address, then stores them under the same
        // keys onCreate reads, so the values survive a restart.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ip[0]=((EditText)view.findViewById(R.id.ip1)).getText().toString();
				ip[1]=((EditText)view.findViewById(R.id.ip2)).getText().toString();
				ip[2]=((EditText)view.findViewById(R.id.ip3)).getText().toString();
				ip[3]=((EditText)view.findViewById(R.id.ip4)).getText().toString();
				mac[0]=((EditText)view.findViewById(R.id.mac1)).getText().toString();
				mac[1]=((EditText)view.findViewById(R.id.mac2)).getText().toString();
				mac[2]=((EditText)view.findViewById(R.id.mac3)).getText().toString();
				mac[3]=((EditText)view.findViewById(R.id.mac4)).getText().toString();
				mac[4]=((EditText)view.findViewById(R.id.mac5)).getText().toString();
				mac[5]=((EditText)view.findViewById(R.id.mac6)).getText().toString();
				address=((EditText)view.findViewById(R.id.address)).getText().toString();
				SharedPreferences share=getSharedPreferences("setting", MODE_PRIVATE);
				SharedPreferences.Editor edit=share.edit();
				for(int i=0;i<6;i++){
					edit.putString("mac"+i, mac[i]);
				}
				for(int i=0;i<4;i++){
					edit.putString("ip"+i, ip[i]);
				}
				edit.putString("address", address);
				edit.commit();
			}
		});
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 2, 3 and 4 are the cases matched in onOptionsItemSelected.
    	menu.add(0, 2, 1, "设置");
    	menu.add(0, 3, 2, "重试");
    	menu.add(0, 4, 3, "退出");
    	return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    	case 2:
    		showSettingsDialog();
    		break;
    	case 3:
    		wolBtn.setBackground(getResources().getDrawable(R.drawable.btnstate));
    		sent=false;
    		text.setText("");
    		break;
    	case 4:
    		finish();
    		System.exit(0);
    		break;
    	}
      return false;
    }
    
    /**
     * When nothing has been sent yet, this starts a new MyTask. Its onPreExecute disables the
     * button until onPostExecute, so taps cannot start a second send while one runs.
     */
    public void wolBtn_OnClick(View view){
    	if(sent){
    		wolBtn.setBackground(getResources().getDrawable(R.drawable.btnstate));
    		sent=false;
    		text.setText("");
    	}else{
    		mTask=new MyTask();
    		mTask.execute();
    	}
    }
    
    /**
     * Clears only the dialog's fields; the arrays and preferences change only when the confirm
     * button is pressed.
     */
    public void resetBtn_OnClick(View view){
    	((EditText)this.view.findViewById(R.id.ip1)).setText("");
    	((EditText)this.view.findViewById(R.id.ip2)).setText("");
    	((EditText)this.view.findViewById(R.id.ip3)).setText("");
    	((EditText)this.view.findViewById(R.id.ip4)).setText("");
    	((EditText)this.view.findViewById(R.id.mac1)).setText("");
    	((EditText)this.view.findViewById(R.id.mac2)).setText("");
    	((EditText)this.view.findViewById(R.id.mac3)).setText("");
    	((EditText)this.view.findViewById(R.id.mac4)).setText("");
    	((EditText)this.view.findViewById(R.id.mac5)).setText("");
    	((EditText)this.view.findViewById(R.id.mac6)).setText("");
    	((EditText)this.view.findViewById(R.id.address)).setText("");
    }
    private void showSettingsDialog(){
    	((EditText)this.view.findViewById(R.id.ip1)).setText(ip[0]);
    	((EditText)this.view.findViewById(R.id.ip2)).setText(ip[1]);
    	((EditText)this.view.findViewById(R.id.ip3)).setText(ip[2]);
    	((EditText)this.view.findViewById(R.id.ip4)).setText(ip[3]);
    	((EditText)this.view.findViewById(R.id.mac1)).setText(mac[0]);
    	((EditText)this.view.findViewById(R.id.mac2)).setText(mac[1]);
    	((EditText)this.view.findViewById(R.id.mac3)).setText(mac[2]);
    	((EditText)this.view.findViewById(R.id.mac4)).setText(mac[3]);
    	((EditText)this.view.findViewById(R.id.mac5)).setText(mac[4]);
    	((EditText)this.view.findViewById(R.id.mac6)).setText(mac[5]);
    	((EditText)this.view.findViewById(R.id.address)).setText(address);
    	// The dialog is created once from builder and then reused, so the single inflated view is
    	// never attached to a second dialog.
    	if(dialog==null){
    		dialog=builder.show();
    	}else{
    		dialog.show();
    	}
    }
    
    // Sends the magic packet: 6 bytes of 0xFF followed by the MAC repeated 16 times
    public boolean wol() {
					try {
						 String _ip = address;
						 if(_ip.length()<=0){
							 if(ip[0].length()>0&&ip[1].length()>0&&ip[2].length()>0&&ip[3].length()>0){
								 _ip=ip[0]+"."+ip[1]+"."+ip[2]+"."+ip[3];
							 }else{
								 _ip="255.255.255.255";
							 }
						 }
						 int port = 777;
						 byte[] macByte = new byte[6];
						 for (int j = 0; j < 6; j++) 
						 {
						  // "AA" parses to 170 and casts to byte -86. An empty or non-hex part
						  // throws NumberFormatException, which the catch below turns into false.
						  macByte[j] = (byte) Integer.parseInt(mac[j], 16);
						 }
						 
						 // 6 + 16 * 6 = 102 bytes.
						 byte[] bytes = new byte[6 + 16 * macByte.length];
						 int i;
						 for (i = 0; i < 6; i++) 
						 {
						  bytes[i] = (byte) 0xff;
						 }
						 // i takes the values 6, 12, …, 96, so the last copy fills bytes 96 to
						 // 101.
						 for (i = 6; i < bytes.length; i += macByte.length) 
						 {
						  System.arraycopy(macByte, 0, bytes, i, macByte.length);
						 }
						 // May resolve a host name over the network, one reason wol runs in
						 // doInBackground.
						 InetAddress inetAddress = InetAddress.getByName(_ip);
						 DatagramPacket pack = new DatagramPacket(bytes, bytes.length,
						   inetAddress, port);
						 DatagramSocket ds_udp = new DatagramSocket();
						 try {
							 ds_udp.send(pack);
						 } finally {
							 ds_udp.close();
						 }
						 return true;
					} catch (Exception e) {
						System.out.println("1.");
						e.printStackTrace();
						return false;
					}catch (Throwable e) {
						System.out.println("2.");
						e.printStackTrace();
						return false;
					}
    }

	/**
	 * The String result is unused; the outcome travels through the success field instead.
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {
		private boolean success=false;
	
		public MyTask() {
		}
	
		// 运行在UI线程中，在调用doInBackground()之前执行
		@Override
		protected void onPreExecute() {
			text.setText("正在唤醒");
			wolBtn.setEnabled(false);
		}
	
		// 后台运行的方法，可以运行非UI线程，可以执行耗时的方法
		@Override
		protected String doInBackground(String... params) {
			// Runs on a background thread; onPostExecute reads success on the UI thread after this
			// returns.
			success=wol();
			return null;
		}
	
		// 运行在ui线程中，在doInBackground()执行完毕后执行
		@Override
		protected void onPostExecute(String result) {
			wolBtn.setEnabled(true);
			// On failure the button keeps its drawable and sent stays false, so tapping again
			// sends again.
			if(success){
				wolBtn.setBackground(getResources().getDrawable(R.drawable.ok));
				sent=true;
				text.setText("唤醒消息已发送");
			}else{
				text.setText("唤醒失败，请检查设置是否正确");
			}
		}
	
		// 运行在ui线程中，在调用publishProgress()时执行
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}
	
		// 运行在ui线程中，在调用cancel()时执行
		@Override
		protected void onCancelled() {
		}
	
	}

    
}

/*
 * Routes UI work from any thread onto one Handler: each Show or close method packs its arguments
 * into a Message whose what is a MsgType code and whose obj is an array. handleMessage unpacks
 * that Message on the Handler's Looper to set activity text or the progress bar, show a toast, or
 * manage one dialog. The instance comes from getInstance, and initialize must have given it the
 * activity before messages reach handleMessage.
 */
package com.solrolin.update;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.solrolin.hjlmzbz.UpdateActivity;

public class UpdateUIHandler extends Handler {
    
    
    /**
     * Codes become Message.what; ShowUpdateTextMsg admits a kind only when its code is at most 3,
     * so the four text kinds must keep codes 0 to 3.
     */
    public enum MsgType {
        ToastMsg(0),
        UpdateMsgTitle(1),
        UpdateMsgContent(2),
        UpdateMsgResVesion(3),
        UpdateprogressBar(4),
        
        TipDialog_OK(5),
        TipDialog_OKCancel(6),
        TipDialog_Close(7);
        
        private final int type;
        MsgType(int t) { type = t; }
        public int getIntType() { return type; }
    }
    
    
    /**
     * Created on the first getInstance call; the no-argument Handler constructor binds it to that
     * thread's Looper, so the first call fixes the thread that runs handleMessage and must come
     * from a thread with a Looper.
     */
    private static UpdateUIHandler instance;
    public static UpdateUIHandler getInstance() {
        if (instance == null) {
            instance = new UpdateUIHandler();
        }
        return instance;
    }
    
    public static final int TOAST_TIME = Toast.LENGTH_LONG;
    
    /**
     * Set by initialize; every branch of handleMessage except TipDialog_Close dereferences it, so
     * a message handled before initialize throws.
     */
    public UpdateActivity mActivity;
    public void initialize(UpdateActivity activity) {
        mActivity = activity;
    }
    
    /**
     * The dialog last shown, or null after TipDialog_Close or a cancel; each new dialog dismisses
     * it before replacing it.
     */
    protected AlertDialog alertDialog;
    
    /**
     * Dispatches on msg.what: obj is a String[] for the text kinds, an Object[] with one Integer
     * for progress, and an Object[] in the Show method's argument order for dialogs; unknown codes
     * do nothing.
     */
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == MsgType.ToastMsg.getIntType()) {
            // Only the first element is shown; ShowUpdateTextMsg sends a one-element array.
            String[] str = (String[]) msg.obj;
            String textmsg = str[0];
            Toast toast = Toast.makeText(mActivity, textmsg,  TOAST_TIME);
            toast.show();
        } else if (msg.what == MsgType.UpdateMsgTitle.getIntType()) {
            String textmsg = ((String[]) msg.obj)[0];
            mActivity.updateMsgTitle.setText(textmsg);
        } else if (msg.what == MsgType.UpdateMsgContent.getIntType()) {
            String textmsg = ((String[]) msg.obj)[0];
            mActivity.updateMsgContent.setText(textmsg);
        } else if (msg.what == MsgType.UpdateMsgResVesion.getIntType()) {
            String textmsg = ((String[]) msg.obj)[0];
            mActivity.updateVersionText.setText(textmsg);
        } else if (msg.what == MsgType.UpdateprogressBar.getIntType()) {
            int progress = (Integer) ((Object[]) msg.obj)[0];
            mActivity.updateProgressBar.setProgress(progress);
        } else if (msg.what == MsgType.TipDialog_OK.getIntType()) {
            Object[] params = (Object[]) msg.obj;
            // The title comes from the string named titleTextDialog, not from the message; params
            // follow ShowOKDialog's order: text, button label, listener.
            String titleText = UpdateUtils.getString(mActivity, "titleTextDialog");
            String messageText = (String) params[0];
            String btnOKText = (String) params[1];
            DialogInterface.OnClickListener onSure = (DialogInterface.OnClickListener) params[2];
            
            // Dismisses the previous dialog before the reference is overwritten, so it does not
            // stay on screen with nothing pointing at it.
            if(alertDialog != null) alertDialog.dismiss();
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(mActivity);
            TextView textview = new TextView(mActivity);  
            textview.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
            // The message is parsed as HTML, and setting it after the mask lets autolink mark web,
            // email and map text; LinkMovementMethod makes those links respond to taps.
            textview.setText(Html.fromHtml(messageText)); 
            textview.setMovementMethod(LinkMovementMethod.getInstance());
            aBuilder.setTitle(titleText);
            aBuilder.setView(textview);
            aBuilder.setPositiveButton(btnOKText, onSure);
            // With cancel disabled, back presses and outside taps leave the dialog up; a button
            // click dismisses rather than cancels, so alertDialog keeps pointing at the closed
            // dialog until the next dialog or TipDialog_Close.
            aBuilder.setCancelable(false);
            aBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog) {
                    alertDialog = null;
                }
            });
            alertDialog = aBuilder.create();
            alertDialog.show();
        } else if (msg.what == MsgType.TipDialog_OKCancel.getIntType()) {
            // Same as TipDialog_OK with a negative button; params follow ShowOKCancelDialog's
            // order: text, OK label, cancel label, OK listener, cancel listener.
            Object[] params = (Object[]) msg.obj;
            String titleText = UpdateUtils.getString(mActivity, "titleTextDialog");
            String messageText = (String) params[0];
            String btnOKText = (String) params[1];
            String btnCancelText = (String) params[2];
            DialogInterface.OnClickListener onSure = (DialogInterface.OnClickListener) params[3];
            DialogInterface.OnClickListener onCancel = (DialogInterface.OnClickListener) params[4];
            
            if(alertDialog != null) alertDialog.dismiss();
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(mActivity);
            TextView textview = new TextView(mActivity);  
            textview.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
            textview.setText(Html.fromHtml(messageText)); 
            textview.setMovementMethod(LinkMovementMethod.getInstance());
            aBuilder.setTitle(titleText);
            aBuilder.setView(textview);
            aBuilder.setPositiveButton(btnOKText, onSure);
            aBuilder.setNegativeButton(btnCancelText, onCancel);
            aBuilder.setCancelable(false);
            aBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog) {
                    alertDialog = null;
                }
            });
            alertDialog = aBuilder.create();
            alertDialog.show();
        } else if (msg.what == MsgType.TipDialog_Close.getIntType()) {
            if(alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }
    
    /**
     * Only codes 0 to 3 pass, namely ToastMsg and the three text kinds; for example
     * UpdateprogressBar has code 4 and is dropped without a message.
     */
    public void ShowUpdateTextMsg(MsgType msgType, String updateMsg) {
        if (msgType.getIntType() <= MsgType.UpdateMsgResVesion.getIntType()) {
            Message msg = new Message();
            msg.what = msgType.getIntType();
            String[] parms = {updateMsg};
            msg.obj = parms;
            this.sendMessage(msg);
        }
    }
    
    public void ShowUpdateProgress(int progress) {
        Message msg = new Message();
        msg.what = MsgType.UpdateprogressBar.getIntType();
        // The value goes unchanged to ProgressBar.setProgress, so callers must scale it to the
        // bar's maximum.
        Object[] parms = {progress};
        msg.obj = parms;
        this.sendMessage(msg);
    }
    
    public void ShowOKCancelDialog(String updateMsg, String okBtn, String cancelBtn, 
                                DialogInterface.OnClickListener onSureClick,
                                DialogInterface.OnClickListener onCancelClick) {
        Message msg = new Message();
        msg.what = MsgType.TipDialog_OKCancel.getIntType();
        // The dialog is built later on the Handler's thread; each listener runs when its button is
        // clicked.
        Object[] parms = {updateMsg, okBtn, cancelBtn, onSureClick, onCancelClick};
        msg.obj = parms;
        this.sendMessage(msg);
    }
    
    public void ShowOKDialog(String updateMsg, String okBtn,
                                DialogInterface.OnClickListener onSureClick) {
        Message msg = new Message();
        msg.what = MsgType.TipDialog_OK.getIntType();
        Object[] parms = {updateMsg, okBtn, onSureClick};
        msg.obj = parms;
        this.sendMessage(msg);
    }
    
    public void closeAllDialog() {
        // Queued like the other messages, so it closes a dialog from a message sent before it but
        // not one sent after.
        Message msg = new Message();
        msg.what = MsgType.TipDialog_Close.getIntType();
        this.sendMessage(msg);
    }
}

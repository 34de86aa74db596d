package com.cyvenex.geo_quest.geofamily.tracking;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;

// The DialogFragment to display the SOS alertbox alert received from a tracker of a tracker
public class SosReceivedDialogFragment extends DialogFragment implements DefaultLifecycleObserver
{
	/**
	 * The hosting fragment is found by this tag and must implement OnSosReceivedListener, or the
	 * cast in onCreate(LifecycleOwner) throws.
	 */
	private final String tag = this.getClass().getSimpleName();
	private String sosMessage;
	private int senderId;
   
	/**
	 * This is set in onCreate(LifecycleOwner) and cleared in onDetach. Both dialog actions check
	 * it for null, so a press after detach notifies nobody.
	 */
	private OnSosReceivedListener listener;
	
   // Interface to communicate with the listening fragment
   public interface OnSosReceivedListener
   {
      void onSosAcknowledged(int senderId);
      void onSosDismissed(int senderId);
   }
   
   // New intance creation
   public static SosReceivedDialogFragment newInstance(String requestMsg, int senderId)
   {
      SosReceivedDialogFragment fragment = new SosReceivedDialogFragment();
      
      Bundle args = new Bundle();
      // These two keys are read back in onCreate. If one side is renamed without the other,
      // sosMessage stays null and senderId stays 0.
      args.putString("SSRQSTRCNMREKCA", requestMsg);
      args.putInt("SSRQTRCRTMRCRDD", senderId);

      fragment.setArguments(args);
   
      return fragment;
   }
   
   @Override
   public void onAttach(Context context)
   {
      // After attach this fragment observes lifecycle events. Its onCreate(LifecycleOwner)
      // unregisters it again, so the listener lookup runs once per attach.
      super.onAttach(context);
      // Register for lifecycle events
      if(getActivity() != null)
      getActivity().getLifecycle().addObserver(this);
   }
	   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // Get the SOS Request message string from the creation arguments passed
      if(getArguments() != null)
      {            
         sosMessage = getArguments().getString("SSRQSTRCNMREKCA");
         senderId = getArguments().getInt("SSRQTRCRTMRCRDD");        
      }
   }
   
   @Override
   public void onDetach()
   {
      listener = null;
      super.onDetach();
   }

   // invoked when the activity is created: resolve the listener fragment
   @Override
   public void onCreate(LifecycleOwner owner)
   {
      DefaultLifecycleObserver.super.onCreate(owner);
      
      // The listener is resolved only when both values are non-null. Otherwise it stays null, and
      // OK or Back dismiss the dialog without notifying anyone.
      if((getContext() != null) && (getActivity() != null))
      {
         Context context = getContext();
         FragmentManager fm = getActivity().getSupportFragmentManager();
         
         // The context must be a MainActivity, and the lookup by the fixed tag must return a
         // fragment. Either failure throws, and the cast then requires that fragment to implement
         // OnSosReceivedListener.
         if (!(context instanceof MainActivity))
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnSosReceivedDialogFragListener...");
         else if (fm.findFragmentByTag("MPFRGNKRTTPG") == null)
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnSosReceivedDialogFragListener");
         else
            listener = (OnSosReceivedListener) fm.findFragmentByTag("MPFRGNKRTTPG");

         // say the dialog is not cancellable if clicking outside the window
         setCancelable(false);
         // unregister this listenere from lifecycle events
         getActivity().getLifecycle().removeObserver(this);
      }
   }

   // builds the dialog at the creation of the fragment
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      FragmentActivity activity = getActivity(); 
      
      // Load the dialog message from the string resources
      String msg = sosMessage + "\n" + getString(R.string.SOS_request_has_been_received_from_the_tracker_userD);

      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);         
      builder.setTitle(R.string.SOS);
      builder.setMessage(msg)
             .setCancelable(false)  // Say not cancellable by clicking outside the window
             .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int id)
         {
            // OK reports onSosAcknowledged and Back reports onSosDismissed, so the listener can
            // tell the two outcomes apart for the same senderId.
            if(listener != null)
               listener.onSosAcknowledged(senderId);

            dialog.dismiss();
         }
      });

      // Handle dismissal of the dialog on Android Back Button Pressed
      builder.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
         {
            // If the dialog is displayed and the back button is pressed, notify the listener and dismiss the dialog
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled())
            {
               // Only an uncanceled ACTION_UP gets here, so the listener is notified once per
               // press even though the key's down event also reaches this listener.
               if(listener != null)
                  listener.onSosDismissed(senderId);
               
               dialog.dismiss();   // Dismiss the dialog
            
            
               // Returning true consumes the key, so the dialog's default Back handling does not
               // also run.
               return true;
            }
            
            // Other keys and the down event of Back fall through to default handling.
            return false;
         }
      });
      
      // Create the AlertDialog object and return it
      return builder.create();
   }

   // lifecycle callback methods implementation 
   @Override
   public void onStart(LifecycleOwner owner)
   {
      DefaultLifecycleObserver.super.onStart(owner);
   }   

   @Override
   public void onResume(LifecycleOwner owner)
   {
      DefaultLifecycleObserver.super.onResume(owner);
   }
   
   @Override
   public void onPause(LifecycleOwner owner)
   {
      DefaultLifecycleObserver.super.onPause(owner);
   }
   
   @Override
   public void onDestroy(LifecycleOwner owner)
   {
      DefaultLifecycleObserver.super.onDestroy(owner);
   }
   
   @Override
   public void onStop(LifecycleOwner owner)
   {
      DefaultLifecycleObserver.super.onStop(owner);
   }
}

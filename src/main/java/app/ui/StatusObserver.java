/*
 * Lifecycle observer that casts each status value to String and checks that the activity reference
 * is non-null. A non-String value throws ClassCastException at the cast.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.valtavo.MainActivity2;

import java.util.Objects;

public final class StatusObserver implements Observer {

   public final MainActivity2 activity;

   public StatusObserver(final MainActivity2 activity) {
      this.activity = activity;
   }

   @Override
   public final void onChanged(Object newStatus) {
      String status = (String) newStatus;
      Objects.requireNonNull(activity);
   }
}

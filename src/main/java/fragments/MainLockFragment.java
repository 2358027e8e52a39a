package fragments;

import androidx.fragment.app.Fragment;

import com.qualano.alessio.walloopbeta.R;

/** The lock's first page: see-through, so the video behind it shows. */
public class MainLockFragment extends Fragment {

    public MainLockFragment() {
        // Fragment's constructor takes the layout and inflates it in onCreateView.
        super(R.layout.fragment_main_lock);
    }
}

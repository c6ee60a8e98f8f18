package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Fragmentation library's SupportFragment (not served by Maven Central): only the
 * start/pop stack calls that the membership library makes. It works on the host activity's own
 * FragmentManager and back stack: start() hides this fragment and adds the next one in the same
 * container as one back-stack entry, and pop() takes the top entry off again.
 */
public class SupportFragment extends Fragment {

    public void start(SupportFragment toFragment) {
        requireFragmentManager().beginTransaction()
                .hide(this)
                .add(getId(), toFragment)
                .addToBackStack(toFragment.getClass().getName())
                .commit();
    }

    public void pop() {
        requireFragmentManager().popBackStack();
    }
}

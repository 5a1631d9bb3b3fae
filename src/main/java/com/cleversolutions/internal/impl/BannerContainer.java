package com.cleversolutions.internal.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.content.BannerContent;

/**
 * The banner view an app places in its layout, for one {@link AdSize} and one manager
 * (the last built one when none is given). It asks the manager for a banner when it is attached
 * to a window (with autoload) or on {@link #tryLoadAd()}, shows the banner it gets, and asks for
 * the next one every {@code CAS.settings.bannerRefreshInterval} seconds unless the banner
 * refreshes itself or is paused. Also named {@code CASBannerInternal}.
 */
public class BannerContainer extends FrameLayout {

    /** Told on the main thread when a banner is shown or none could be had. */
    public interface Listener {
        void onBannerLoaded(BannerContainer view);

        void onBannerFailed(BannerContainer view, AdError error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            BannerContent content = BannerContainer.this.content;
            // With no banner shown, the task ends without posting itself again.
            if (content == null) return;
            // While refresh is paused, the banner is checked again one interval later instead of
            // being replaced.
            if (content.isRefreshPaused()) scheduleRefresh();
            else loadNextAd();
        }
    };
    private AdSize size;
    private MediationManager manager;
    private BannerContent content;
    private final boolean autoload;
    private Listener listener;

    public BannerContainer(Context context, AdSize size, MediationManager manager) {
        super(context);
        this.size = size;
        this.manager = manager;
        // Read once, so changing the loading mode later does not change this view.
        this.autoload = CAS.settings.getLoadingMode() != 5;
    }

    public AdSize getSize() {
        return size;
    }

    /** Changes the size; waiting requests of the old size start again for the new one. */
    public void setSize(AdSize newSize) {
        AdSize oldSize = size;
        // newSize must not be null. The same size does nothing, so no reset is posted.
        if (newSize.equals(oldSize)) return;
        size = newSize;
        MediationManager manager = getManager();
        if (manager instanceof MediationManagerImpl) {
            MediationManagerImpl impl = (MediationManagerImpl) manager;
            // The old size goes along so the manager can move the waiting requests of that size.
            CASHandler.post(impl.new MediationTask(MediationManagerImpl.RESET_BANNER, oldSize, newSize));
        }
    }

    public MediationManager getManager() {
        // With no manager given, this is looked up on every call, so it follows CAS.getManager.
        return manager != null ? manager : CAS.getManager();
    }

    public boolean isAdReady() {
        return content != null;
    }

    public boolean isAutoloadEnabled() {
        return autoload;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Asks the manager for a banner of this size. */
    public void tryLoadAd() {
        MediationManager manager = getManager();
        if (manager instanceof MediationManagerImpl) {
            MediationManagerImpl impl = (MediationManagerImpl) manager;
            // The shown banner goes along with the request.
            CASHandler.post(impl.new MediationTask(MediationManagerImpl.LOAD_BANNER, this, content));
        } else {
            // Any other manager cannot load banners. The listener hears the failure on the main
            // thread.
            onBannerEmpty(new AdError(AdError.CODE_MANAGER_IS_DISABLED));
        }
    }

    /** Replaces the shown banner with the next one. */
    public void loadNextAd() {
        // Dropping the pending refresh keeps a manual load and the timer from both asking.
        mainHandler.removeCallbacks(refreshTask);
        tryLoadAd();
    }

    /** A banner is ready for this view: shows it in place of the previous one. */
    public void onBannerReady(final BannerContent newContent) {
        // Moved to the main thread because showing touches the view tree.
        CASHandler.main(new Runnable() {
            @Override
            public void run() {
                showContent(newContent);
            }
        });
    }

    /** No banner could be had for this view. */
    public void onBannerEmpty(final AdError error) {
        CASHandler.main(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBannerFailed(BannerContainer.this, error);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only when nothing is shown, so reattaching a view with a banner does not load another.
        if (autoload && content == null) tryLoadAd();
    }

    private void showContent(BannerContent newContent) {
        // The same banner again is ignored, so it is not destroyed and then shown.
        if (newContent == content) return;
        mainHandler.removeCallbacks(refreshTask);
        releaseContent();
        content = newContent;
        // A banner that cannot attach is destroyed and a new one is asked for at once. The
        // listener is not told.
        if (!newContent.attachTo(this)) {
            content = null;
            newContent.destroy();
            loadNextAd();
            return;
        }
        if (listener != null) listener.onBannerLoaded(this);
        // A banner that refreshes itself gets no timer.
        if (newContent.isRefreshable()) scheduleRefresh();
    }

    private void releaseContent() {
        BannerContent old = content;
        if (old == null) return;
        // Cleared before the calls below, so the old banner is never seen as current while it is
        // torn down.
        content = null;
        // The impression is tracked before the banner is hidden and destroyed.
        old.trackImpression();
        old.hideIn(this);
        old.destroy();
    }

    private void scheduleRefresh() {
        int interval = CAS.settings.getBannerRefreshInterval();
        if (autoload && interval > 0) {
            // Seconds to milliseconds: 30 becomes 30 000. An interval of 0 or less, or no
            // autoload, means no refresh.
            mainHandler.postDelayed(refreshTask, interval * 1000L);
        }
    }
}

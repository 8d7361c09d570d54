/*
 * Shows a publisher's month report as four cards (report, goal, average, graph) that a background
 * loader fills. onCreateView inflates the layout, pushes preference settings into the cards,
 * routes card clicks to the host activity's ReportListener and starts loading. onCreateLoader
 * builds a ReportLoader from the current publisher and the state bundle, and onLoadFinished hands
 * the result to deliverData, which binds every card. The fields publisher, filter and position are
 * the shared state: the loader reads them and saveState writes them, so they must be set through
 * setPublisherAndFilter or restoreState before saveState runs. A send requested before data
 * arrives is parked in sendPending and runs after the next delivery.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import base.BaseDataLoader;
import base.BaseLoaderFragment;
import app.chart.BarChartLayout.OnDataClickListener;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DataItem;
import com.service.common.CommonUtils.DateValue;
import com.service.reports.ReportDatabase.ReportRequest;
import com.service.reports.ReportUtils.PublisherInfo;
import com.service.reports.preferences.GeneralPreference;

/**
 * Registers itself as the loader callbacks in onCreate, so the base class routes load results back
 * into onLoadFinished here.
 */
public class ReportCardsFragment extends BaseLoaderFragment
        implements LoaderManager.LoaderCallbacks {

    /**
     * Placeholder listener, so card callbacks need no null check before onAttach or after onDetach
     * resets the listener.
     */
    private static final ReportListener noOpListener = new ReportListener() {
        @Override
        public void onCardClick() {
        }

        @Override
        public void onChanged() {
        }
        @Override
        public void onNotesClick(CommonUtils.DateValue value, int position) {
        }


        @Override
        public void onDataClick(CommonUtils.DataItem data) {
        }
    };

    private CardGoal goalCard;
    private CardAverage averageCard;
    /**
     * Set when a send is requested while the report card has no data yet; deliverData runs the
     * send after binding and clears the flag.
     */
    public boolean sendPending=false;
    private ReportListener listener = noOpListener;
    private CardReportGraph graphCard;
    private CardReport reportCard;
    private PublisherInfo publisher;
    private CommonUtils.DateValue filter;
    /**
     * Saved and restored under ReportUtils.DEFAULT_OPTION_KEY and compared in applyFilter together
     * with filter.
     */
    private int position;

    /**
     * Runs in onCreateView before the first load and again in refreshView, so preference changes
     * reach the cards before their data is rebound. The report and average cards get the same
     * settings object and legacy flag.
     */
    private void bindCardData() {
        boolean legacy = GeneralPreference.IsLegacyFieldsEnabled(context);
        CardReport.ReportSettings settings = CardReport.loadSettings(context);
        reportCard.settings = settings;
        averageCard.reportInfo = settings;
        reportCard.legacyEnabled = legacy;
        averageCard.legacyFields = legacy;
    }

    /**
     * Both values change together, because applyFilter's no-op check compares against this pair.
     */
    private void setFilterAndPosition(CommonUtils.DateValue value, int pos) {
        this.filter = value.copy();
        this.position = pos;
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
        // Reads publisher, filter and position back from the keys that saveState wrote into the
        // bundle.
        publisher =new PublisherInfo(savedInstanceState);
        filter = new CommonUtils.DateValue(savedInstanceState);
        position = savedInstanceState.getInt(ReportUtils.DEFAULT_OPTION_KEY);
    }

    @Override
    public void saveState(Bundle outState) {
        publisher.putIntoBundle(outState);
        filter.saveTo(outState);
        outState.putInt(ReportUtils.DEFAULT_OPTION_KEY, position);
    }

    /**
     * reportCard stays null until onCreateView runs, so calls made before the view exists are
     * ignored.
     */
    public void repeatLastAction() {
        if (reportCard != null) {
            reportCard.repeatLastAction();
        }
    }

    /**
     * Skips the reload when context is null. Settings are rebound first, so the reloaded data is
     * shown with current preferences.
     */
    public void refreshView() {
        if (context != null) {
            bindCardData();
            this.reloadData(this.buildState());
        }
    }

    /**
     * With position 2 and a stored filter that isSame as value, calling with (value, 2) returns
     * without reloading. A new position or a different date stores the pair and reloads.
     */
    public void applyFilter(DateValue value, int pos) {
        if (position == pos && filter.isSame(value)) {
            return;
        }
        setFilterAndPosition(value, pos);
        reloadData(buildState());
    }

    public void scrollToTop() {
        // Assumes the layout's root view is a ScrollView. getView() is null before the view is
        // created, and the check covers that.
        ScrollView scrollView = (ScrollView) this.getView();
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    public void deliverData(Loader loader, ReportRequest request) {
        // Only the main report loader (id 0) feeds the cards
        if (loader.getId() == 0) {
            request.publisher=publisher;

            this.reportCard.bind(request);
            this.goalCard.bind(request);
            this.averageCard.bind(request, ReportUtils.getTpUser(context));
            this.graphCard.bindGraph(request);
            // The pending send runs only after reportCard.bind, so onSendClicked works on loaded
            // data. The flag is cleared so it fires once.
            if (sendPending) {
                reportCard.onSendClicked();
                sendPending = false;
            }
        }
    }

    @Override
    public void onLoadFinished(final Loader loader, Object data) {
        deliverData(loader, (ReportRequest) data);
    }

    /**
     * Refreshes only after the view has been created.
     */
    public void invalidateCard() {
        if (reportCard != null) {
            refreshView();
        }
    }

    public void performActionFor(int itId, boolean checked) {
        if (reportCard != null) {
            reportCard.performActionFor(itId, checked);
        }
    }

    public void requestSend() {
        if (reportCard != null) {
            // Data not loaded yet: run the action once loading finishes
            if (reportCard.data == null) {
                sendPending = true;
            } else {
                reportCard.onSendClicked();
            }
        }
    }

    public void setPublisherAndFilter(ReportUtils.PublisherInfo info, DateValue val, int pos) {
        publisher = info;
        setFilterAndPosition(val, pos);
    }

    /**
     * A true isActivePublisher makes the next delivery of loader 0 trigger a send, even if no send
     * was requested.
     */
    public void setArgsAndPending(PublisherInfo info, DateValue val, int pos, boolean isActivePublisher) {
        setPublisherAndFilter(info, val, pos);
        sendPending = isActivePublisher;
    }

    public void setPublisher(PublisherInfo info) {
        publisher = info;
        if (reportCard != null) {
            reportCard.setPublisherChanged(info);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ReportListener) {
            listener = (ReportListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        return new ReportLoader(context, publisher, bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set in onCreate so it is in place before onCreateView calls loadData.
        loaderCallbacks=this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        final View result = inflater.inflate(R.layout.fragment_report2, container, false);
        reportCard = (CardReport) result.findViewById(R.id.card_report);
        goalCard = (CardGoal) result.findViewById(R.id.card_goal);
        averageCard = (CardAverage) result.findViewById(R.id.card_average);
        graphCard = (CardReportGraph) result.findViewById(R.id.card_graph);
        bindCardData();
        reportCard.setOnChangedListener(new AppUtils.ViewCallback() {
            @Override
            public void onViewReady(View view) {
                listener.onChanged();
            }
        });
        this.reportCard.setOnClickNotesListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNotesClick(reportCard.data.date, reportCard.data.position);
            }
        });
        this.reportCard.setOnClickCardListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCardClick();
            }
        });
        this.graphCard.setOnClickDataListener(new OnDataClickListener() {
            @Override
            public void onDataClick(View view, DataItem data, int indexPosition) {
                listener.onDataClick(data);
            }
        });
        // Loading starts only after the cards are found and the listeners are wired.
        loadData(buildState());
        return result;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After super.onDetach(), card clicks go to the no-op listener, so they no longer reach the old
        // activity.
        listener = noOpListener;
    }

    public interface ReportListener {
        void onCardClick();

        void onChanged();
        void onNotesClick(CommonUtils.DateValue v , int position);

        void onDataClick(DataItem data);
    }

    /**
     * Caches its result: loadInBackground queries the database only while reportCache is null, so
     * repeated loads on the same loader instance return the same request.
     */
    public static final class ReportLoader extends BaseDataLoader {

        private final Context context;
        private final PublisherInfo publisher;
        private final DateValue filter;
        private final int position;
        private ReportDatabase.ReportRequest reportCache;

        @Override
        public ReportDatabase.ReportRequest loadInBackground() {
            if (reportCache == null) {
                // The database is opened, upgraded and summarised, then closed in finally even
                // when the summary throws.
                ReportDatabase database = new ReportDatabase(context, true, publisher);
                try {
                    database.withVersionUpgrade();
                    reportCache = database.buildMonthSummary(filter, position);
                } finally {
                    database.close();
                }
            }
            return reportCache;
        }

        public ReportLoader(Context context2, PublisherInfo info, Bundle args) {
            super(context2);
            context = context2;
            publisher = info;
            reportCache = null;
            // Filter and position are read from the same keys saveState uses for the fragment.
            filter = new DateValue(args);
            position = args.getInt(ReportUtils.DEFAULT_OPTION_KEY);
        }
    }
}

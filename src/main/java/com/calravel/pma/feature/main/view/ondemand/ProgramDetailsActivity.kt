/*
 * Shows the on-demand segments of one Program, one period at a time, with previous and next
 * buttons that step by day, week, month or year according to the program's grouping style.
 * Segments are loaded off the main thread, either from a direct feed URL or from stationsService
 * for a date range. They are merged without duplicates into mSegmentList and sorted newest first,
 * and the range already requested is kept in mSegmentListStartDate and mSegmentListEndDate. After
 * each load, updateScreen rebuilds mDisplayList for the period mStartDate..mEndDate and gives it
 * to a new ProgramSegmentAdapter. Navigation moves the period and asks fetchIfNeeded whether the
 * loaded range must grow; if it need not and the period is empty, the screen jumps to the nearest
 * period that has segments.
 */
package com.calravel.pma.feature.main.view.ondemand

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView

import com.google.common.collect.Ordering
import com.calravel.App
import com.calravel.R
import com.calravel.app.BaseActivity
import com.calravel.commons.android.app.BaseApp
import com.calravel.commons.lang.LangUtils
import com.calravel.pma.feature.main.data.LiveFeeds
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment

import dagger.hilt.android.AndroidEntryPoint

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoField
import org.threeten.bp.temporal.TemporalAdjusters

@AndroidEntryPoint(BaseActivity::class)
class ProgramDetailsActivity : Hilt_ProgramDetailsActivity() {
    private lateinit var mProgram : Program
    lateinit var mListView : ListView
    private lateinit var mProgressBar : ProgressBar
    private lateinit var mPlayAllItem: String
    private lateinit var mDatePanelView: View
    /**
     * Segments of the period on screen. The click listener from initOnClickListener holds this
     * same list object, so clear and addAll in createDisplayData change what it sees.
     */
    private val mDisplayList = ArrayList<Segment>(35)
    // Filled on the io scheduler while the main thread reads it, so readers iterate a snapshot.
    private val mSegmentList = CopyOnWriteArrayList<Segment>()
    private val mLastSegmentDate = Calendar.getInstance()
    private val mCurrentDate = Calendar.getInstance()

    /**
     * Inclusive bounds of the period on screen, snapped by calculateFirstDayOfDate and
     * calculateLastDay; for DAY both are the same day.
     */
    private lateinit var mStartDate: LocalDate
    private lateinit var mEndDate: LocalDate
    /**
     * Date range already requested from stationsService. loadSegments only ever widens it, and
     * fetchIfNeeded compares the period against it.
     */
    private lateinit var mSegmentListStartDate: LocalDate
    private lateinit var mSegmentListEndDate: LocalDate
    private var mCurrentDateView: TextView? = null
    private var mPrevDateButton: Button? = null
    private var mNextDateButton: Button? = null
    /**
     * True until the first updateListView, which may then step back to a period with segments and
     * install the click listener.
     */
    private var mFirstPeriod = true
    private val mDateSegments: MutableMap<Date?, List<Segment>> =
        Collections.synchronizedMap(
            HashMap()
        )
    private var mProgramScreenMetricsBundle: ProgramScreenMetricsBundle? = null
    /**
     * Only one request is held here; reloadWith disposes the previous one before storing the next.
     */
    private var currentRequest: Disposable? = null
    // The load of the current request until it terminates; onRestart runs it again when onStop
    // dropped it.
    private var pendingLoad: Action? = null

    /**
     * The search box casts this to Filterable, so the adapter installed last decides what
     * filtering does.
     */
    val listAdapter: ListAdapter?
        get() = mListView.adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isFinishing) {
            // The cast fails unless the application object is a BaseApp. When it is not the App
            // subclass, a bare FrameLayout is built in code with a view for each id that
            // findViewById looks up later, so initDatePanel and initList find them without the XML
            // layout.
            if ((applicationContext as BaseApp) !is App) {
                val layout = FrameLayout(this)
                val progressBar = ProgressBar(layout.context)
                progressBar.id = R.id.progress_bar
                layout.addView(progressBar)
                val prevButton = Button(layout.context)
                prevButton.id = R.id.button_prev_date
                layout.addView(prevButton)
                val nextButton = Button(layout.context)
                nextButton.id = R.id.button_next_date
                layout.addView(nextButton)
                val date = TextView(layout.context)
                date.id = R.id.program_date
                layout.addView(date)
                val panel = View(layout.context)
                panel.id = R.id.date_panel
                layout.addView(panel)
                val list = ListView(layout.context)
                list.id = R.id.list
                layout.addView(list)
                setContentView(layout)
            } else {
                setContentView(R.layout.activity_program_details)
            }
            // supportActionBar must be present, or the !! throws.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            // The Program extra is required. start puts it under SELECTED_PROGRAM as a
            // Serializable, and missing extras or a value of the wrong type throws here.
            val extras = intent.extras!!
            mProgram = extras[SELECTED_PROGRAM] as Program
            supportActionBar!!.title = mProgram.title
            // The metrics Bundle is optional and stays null when start was given no
            // ProgramScreenMetricsBundle.
            val bundle = intent.getBundleExtra(METRICS)
            mProgramScreenMetricsBundle =
                if (null != bundle) ProgramScreenMetricsBundle(bundle) else null
            mProgressBar = findViewById(R.id.progress_bar)
            // initDatePanel runs first because initList starts a load whose doOnSubscribe disables
            // the navigation buttons through the !! fields set there.
            initDatePanel()
            initList()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        val menuItem: MenuItem = menu.findItem(R.id.action_search)
        val searchView: SearchView = menuItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the submit to SearchView's own handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Each keystroke filters the current adapter. The safe calls skip a null adapter, but
            // a non-null adapter that is not Filterable makes the cast throw.
            override fun onQueryTextChange(newText: String): Boolean {
                (listAdapter as Filterable?)?.filter?.filter(newText)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onStop() {
        super.onStop()
        cancelCurrentRequest()
    }

    /**
     * pendingLoad is null once the last load has terminated, so a restart after a completed load
     * fetches nothing.
     */
    override fun onRestart() {
        super.onRestart()
        pendingLoad?.let { reloadWith(it) }
    }

    /**
     * Tints a navigation button while it is pressed and fires its click on release. Returning true
     * consumes every event, so the button's own click detection never runs and performClick on
     * ACTION_UP is the only way to reach prevButtonTapped or nextButtonTapped. Android calls a
     * touch listener only while the view is enabled, so setNavigationEnabled(false) also blocks
     * taps during a load.
     */
    var onNavigationButtonTouched = View.OnTouchListener { v, event ->
        val button = v as Button
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                button.background.setColorFilter(
                    resources.getColor(R.color.active_navigation_buttons),
                    PorterDuff.Mode.MULTIPLY
                )
                true
            }

            MotionEvent.ACTION_UP -> {
                button.background.setColorFilter(
                    resources.getColor(R.color.inactive_navigation_buttons),
                    PorterDuff.Mode.MULTIPLY
                )
                v.performClick()
                true
            }

            else -> true
        }
    }

    /**
     * Sets the first period from today and starts the first load.
     */
    private fun initList() {
        mListView = findViewById(R.id.list)
        showProgress()
        mPlayAllItem = resources.getString(R.string.play_entire_show)
        mStartDate =
            calculateFirstDayOfDate(LocalDate.now(), mProgram.groupingStyle)
        mEndDate = calculateLastDay(mStartDate, mProgram.groupingStyle)!!
        // The loaded range starts five years ahead, so the earlier fromDate of the first date load
        // replaces the start. The end moves only when a later toDate arrives.
        mSegmentListStartDate = LocalDate.now().plusYears(5)
        mSegmentListEndDate = mSegmentListStartDate
        // A direct feed with a non-empty URL is loaded whole from LiveFeeds, and no date range is
        // requested. If the URL is null or empty, the date path below is used instead.
        if (mProgram.isDirectFeed) {
            val url = mProgram.directFeedUrl
            if (!url.isNullOrEmpty()) {
                reloadSegments(url)
                return
            }
        }
        // For DAY, WEEK and MONTH, the first request reaches one month before the current period's
        // start, so updateListView can step back to earlier periods without another fetch. For
        // example, a WEEK program opened on a Wednesday asks for the Monday of that week minus one
        // month through that week's Sunday.
        when (mProgram.groupingStyle) {
            Program.ProgramGroupingStyle.DAY, Program.ProgramGroupingStyle.WEEK, Program.ProgramGroupingStyle.MONTH -> reloadSegments(
                mStartDate.minusMonths(1), mEndDate
            )

            else -> reloadSegments(mStartDate, mEndDate)
        }
    }

    private fun reloadSegments(url: String) {
        reloadWith { loadSegments(url) }
    }

    private fun reloadSegments(fromDate: LocalDate, toDate: LocalDate) {
        reloadWith { loadSegments(fromDate, toDate) }
    }

    /**
     * Cancels the previous request and runs action on the io scheduler. doOnSubscribe runs on the
     * calling main thread and disables navigation; doOnTerminate and both callbacks run on the
     * main thread after observeOn. Disposal does not trigger doOnTerminate, so pendingLoad keeps
     * the action for onRestart. A failure is only logged, and updateScreen runs only on success.
     */
    private fun reloadWith(action: Action) {
        cancelCurrentRequest()
        pendingLoad = action
        currentRequest = Completable
            .fromAction(action)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onLoadingStart() }
            .doOnTerminate { pendingLoad = null; onLoadingFinish() }
            .subscribe({ updateScreen() }, { error -> Log.e(TAG, "reloadWith: ", error) })
    }

    /**
     * This is also called from onStop. A request still in flight is dropped there, and its results
     * never reach the screen; onRestart starts it again.
     */
    private fun cancelCurrentRequest() {
        if (null != currentRequest && !currentRequest!!.isDisposed) {
            currentRequest!!.dispose()
        }
    }

    /**
     * Runs on the io thread. The URL constructor throws MalformedURLException for a malformed
     * address, which reaches the error callback in reloadWith and is logged.
     */
    @Throws(MalformedURLException::class)
    private fun loadSegments(url: String) {
        val segments = LiveFeeds.fetchNews(URL(url), null, 0, null, null)
        for (segment in segments) {
            segment.program = mProgram
            // Duplicates are detected by Segment equality. New feed items are appended in feed
            // order, and this path does not sort them.
            if (!mSegmentList.contains(segment)) {
                mSegmentList.add(segment)
            }
        }
    }

    /**
     * Runs on the io thread. Requests segments between the two dates, each converted to the start
     * of the day in the system zone, then merges them and widens the loaded range.
     */
    private fun loadSegments(fromDate: LocalDate, toDate: LocalDate) {
        val onDemandProgramSegments = stationsService.getOnDemandProgramSegments(
            mProgram.id, toDate(fromDate), toDate(toDate)
        )
        if (null != onDemandProgramSegments && null != onDemandProgramSegments.segments) {
            val groupingStyle = onDemandProgramSegments.groupingStyle
            // The grouping style from the response replaces the program's, with DAY passed as the
            // other argument of LangUtils.check. Every later period calculation follows this
            // value.
            mProgram.groupingStyle = LangUtils.check(groupingStyle, Program.ProgramGroupingStyle.DAY)
            Log.i(TAG, "segments size: " + mProgram.segments.size)
            for (segment in onDemandProgramSegments.segments) {
                segment.program = mProgram
                // Segments are matched by id, which must be non-null on both sides or the !!
                // throws. When an id is already held, the old segment is kept and the new copy
                // dropped.
                var found = false
                for (existingSegment in mSegmentList) {
                    if (segment.id!! == existingSegment.id!!) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    mSegmentList.add(segment)
                }
            }
            // Sorts by newest air date first, then by ascending position among equal air dates.
            // Later code relies on this order: index 0 is the newest segment and the last index
            // the oldest.
            val comparator = Ordering.from(Comparator<Segment> { o1, o2 -> compareByAirDate(o1, o2) })
                .compound(Comparator<Segment> { o1, o2 -> compareByPosition(o1, o2) })
            Collections.sort(mSegmentList, comparator)
        }
        // The range is widened even when the response is null, so a period that returned nothing
        // is not requested again.
        if (toDate.isAfter(mSegmentListEndDate)) {
            mSegmentListEndDate = toDate
        }
        if (fromDate.isBefore(mSegmentListStartDate)) {
            mSegmentListStartDate = fromDate
        }
    }

    /**
     * Called on the main thread after every successful load.
     */
    private fun updateScreen() {
        if (mFirstPeriod) {
            initOnClickListener()
            mDateSegments.clear()
        }
        updateListView()
    }

    private fun onLoadingFinish() {
        hideProgress()
        setNavigationEnabled(true)
    }

    private fun onLoadingStart() {
        showProgress()
        setNavigationEnabled(false)
    }

    private fun setNavigationEnabled(enabled: Boolean) {
        setEnableStateForButton(enabled, mPrevDateButton!!)
        setEnableStateForButton(enabled, mNextDateButton!!)
    }

    private fun hideProgress() {
        mProgressBar.visibility = View.GONE
    }

    private fun showProgress() {
        mProgressBar.visibility = View.VISIBLE
    }

    /**
     * Oldest date worth requesting when going back. It takes the oldest loaded segment, the last
     * in the sorted list, and moves it back one month for DAY and WEEK, four months for MONTH or
     * four years for YEAR, then snaps it to its period's first day. For example, WEEK with the
     * oldest segment on a Thursday gives the Monday of the week containing the day one month
     * before that Thursday. Needs a non-empty mSegmentList.
     */
    private fun startDateLimitForEarlierSegments(): LocalDate {
        val segment = mSegmentList[mSegmentList.size - 1]
        var date = toLocalDate(segment.airDate)
        val groupingStyle = mProgram.groupingStyle
        if (groupingStyle == Program.ProgramGroupingStyle.DAY || groupingStyle == Program.ProgramGroupingStyle.WEEK) {
            date = date.minusMonths(1)
        } else if (groupingStyle == Program.ProgramGroupingStyle.MONTH) {
            date = date.minusMonths(4)
        } else if (groupingStyle == Program.ProgramGroupingStyle.YEAR) {
            date = date.minusYears(4)
        }
        return calculateFirstDayOfDate(date, mProgram.groupingStyle)
    }

    /**
     * The forward limit is the end of the range already loaded.
     */
    private fun endDateLimitForLaterSegments(): LocalDate {
        return mSegmentListEndDate
    }

    /**
     * Matches segments whose air date formats to the same text as date, so the pattern sets the
     * granularity: "yyyy-MM-dd" matches one day, "MM yyyy" one month and "yyyy" one year. The
     * result keeps the order of mSegmentList.
     */
    private fun findSegments(dateFormat: DateFormat, date: Date): ArrayList<Segment> {
        val segmentsListForDate = ArrayList<Segment>()
        val formattedDate = dateFormat.format(date)
        for (segment in mSegmentList) {
            val formattedAirDate = dateFormat.format(segment.airDate)
            if (formattedDate.equals(formattedAirDate, ignoreCase = true)) {
                segmentsListForDate.add(segment)
            }
        }
        return segmentsListForDate
    }

    /**
     * Rebuilds mDisplayList from mSegmentList for the period that starts at mStartDate. WEEK
     * compares whole dates from mStartDate to mEndDate inclusive. SEPARATE and any other style
     * show every loaded segment.
     */
    private fun createDisplayData() {
        mDisplayList.clear()
        when (mProgram.groupingStyle) {
            Program.ProgramGroupingStyle.DAY -> {
                val df: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                mDisplayList.addAll(findSegments(df, toDate(mStartDate)))
            }

            Program.ProgramGroupingStyle.WEEK -> {
                val list = ArrayList<Segment>()
                for (segment in mSegmentList) {
                    val date = toLocalDate(segment.airDate)
                    if (!mStartDate.isAfter(date) && !mEndDate.isBefore(date)) {
                        list.add(segment)
                    }
                }
                mDisplayList.addAll(list)
            }

            Program.ProgramGroupingStyle.MONTH -> {
                val df: DateFormat = SimpleDateFormat("MM yyyy")
                mDisplayList.addAll(findSegments(df, toDate(mStartDate)))
            }

            Program.ProgramGroupingStyle.YEAR -> {
                val df: DateFormat = SimpleDateFormat("yyyy")
                mDisplayList.addAll(findSegments(df, toDate(mStartDate)))
            }

            else -> mDisplayList.addAll(mSegmentList)
        }
    }

    /**
     * Shows the current period. On the first period, while segments are loaded but none fall in
     * the period, mStartDate steps back one period at a time and the list is rebuilt. SEPARATE
     * takes no step because its display list already holds every segment. With nothing loaded, the
     * loop does not run and no adapter is set here.
     */
    private fun updateListView() {
        createDisplayData()
        if (mFirstPeriod) {
            while (LangUtils.isEmpty(mDisplayList) && LangUtils.isNotEmpty(mSegmentList)) {
                when (mProgram.groupingStyle) {
                    Program.ProgramGroupingStyle.DAY -> {
                        mStartDate = mStartDate.minusDays(1)
                    }

                    Program.ProgramGroupingStyle.WEEK -> {
                        mStartDate = mStartDate.minusWeeks(1)
                    }

                    Program.ProgramGroupingStyle.MONTH -> {
                        mStartDate = mStartDate.minusMonths(1)
                    }

                    Program.ProgramGroupingStyle.YEAR -> {
                        mStartDate = mStartDate.minusYears(1)
                    }

                    else -> {}
                }
                mEndDate =
                    calculateLastDay(mStartDate, mProgram.groupingStyle)!!
                createDisplayData()
            }
            if (LangUtils.isNotEmpty(mDisplayList) && LangUtils.isNotEmpty(mSegmentList)) {
                // SEPARATE hides the date panel and gives the adapter mDisplayList itself; other
                // styles show the panel with the period label.
                if (mProgram.groupingStyle == Program.ProgramGroupingStyle.SEPARATE) {
                    mDatePanelView.visibility = View.GONE
                    showSingleSegments(mDisplayList)
                } else {
                    mDatePanelView.visibility = View.VISIBLE
                    showMultipleSegments(mDisplayList)
                }
            }
            mFirstPeriod = false
        }
        // Each later call installs a fresh adapter built from mDisplayList, and so does the first
        // call for styles other than SEPARATE.
        if (mProgram.groupingStyle != Program.ProgramGroupingStyle.SEPARATE) {
            if (LangUtils.isNotEmpty(mDisplayList)) {
                showCurrentSegments(mDisplayList)
            }
        }
    }

    private fun showSingleSegments(segments: List<Segment>) {
        mListView.adapter = ProgramSegmentAdapter(
            this,
            segments
        )
    }

    /**
     * Makes the date panel visible only when it is a RelativeLayout or LinearLayout, then labels
     * the period and lists its segments.
     */
    private fun showMultipleSegments(lastSegments: List<Segment>) {
        val datePanel = findViewById<View>(R.id.date_panel)
        if (datePanel is RelativeLayout) {
            datePanel.visibility = View.VISIBLE
        } else if (datePanel is LinearLayout) {
            datePanel.visibility = View.VISIBLE
        }
        updateDateView()
        showCurrentSegments(lastSegments)
    }

    /**
     * Built once, on the first period, with mDisplayList itself and the play-all text, so later
     * changes to that list reach the listener without reinstalling it.
     */
    private fun initOnClickListener() {
        mListView.onItemClickListener =
            OnDemandPlaylistClickListener(
                mProgram, mDisplayList, mPlayAllItem, mProgramScreenMetricsBundle
            )
    }

    /**
     * Moves one period back. If fetchIfNeeded starts no request and the new period is empty, the
     * first segment in the newest-first list whose air date is on or before the new start is the
     * latest such segment, and its period becomes the new one. For example, DAY stepping back to a
     * Tuesday with earlier segments only on the previous Friday lands on that Friday. With nothing
     * earlier loaded, the old period is restored.
     */
    private fun prevButtonTapped() {
        val savedStartDate = mStartDate
        when (mProgram.groupingStyle) {
            Program.ProgramGroupingStyle.DAY -> {
                mStartDate = mStartDate.minusDays(1)
            }

            Program.ProgramGroupingStyle.WEEK -> {
                mStartDate = mStartDate.minusWeeks(1)
            }

            Program.ProgramGroupingStyle.MONTH -> {
                mStartDate = mStartDate.minusMonths(1)
            }

            Program.ProgramGroupingStyle.YEAR -> {
                mStartDate = mStartDate.minusYears(1)
            }

            else -> {}
        }

        mEndDate = calculateLastDay(mStartDate, mProgram.groupingStyle)!!
        var segmentIndex = -1
        // fetchIfNeeded has already rebuilt mDisplayList for the new period from the segments
        // loaded so far, which is what the emptiness checks below test.
        if (!fetchIfNeeded(false)) {
            if (LangUtils.isEmpty(mDisplayList)) {
                for (i in 0 until mSegmentList.size) {
                    val segment = mSegmentList[i]
                    val segDate = toLocalDate(segment.airDate)
                    if (!mStartDate.isBefore(segDate)) {
                        segmentIndex = i
                        break
                    }
                }
                if (segmentIndex >= 0) {
                    val segment = mSegmentList[segmentIndex]
                    val segDate = toLocalDate(segment.airDate)
                    mStartDate =
                        calculateFirstDayOfDate(
                            segDate,
                            mProgram.groupingStyle
                        )
                    mEndDate = calculateLastDay(mStartDate, mProgram.groupingStyle)!!
                } else {
                    mStartDate = savedStartDate
                }
            }
        } else {
            // While a fetch is pending, the period moves to the one of the latest already-loaded
            // segment before it. If there is none, the old period is kept. The fetch's completion
            // then refreshes the screen.
            if (LangUtils.isEmpty(mDisplayList)) {
                var earliest: Segment? = null
                for (segment in mSegmentList) {
                    val segDate = toLocalDate(segment.airDate)
                    if (segDate.isBefore(mStartDate) &&
                        (earliest == null ||
                                segDate.isAfter(toLocalDate(earliest.airDate)))
                    ) {
                        earliest = segment
                    }
                }
                if (earliest != null) {
                    mStartDate = calculateFirstDayOfDate(toLocalDate(earliest.airDate), mProgram.groupingStyle)
                } else {
                    mStartDate = savedStartDate
                }
            }
        }
        // Recomputed because each branch above may have changed or restored mStartDate.
        mEndDate = calculateLastDay(mStartDate, mProgram.groupingStyle)!!
        createDisplayData()
        updateDateView()
        // updateListView installs a new adapter for the period. A fetch started above refreshes it
        // again through updateScreen when it completes.
        updateListView()
    }

    /**
     * Moves one period forward, mirroring prevButtonTapped. It scans from the oldest segment for
     * the first one on or after the new start, so an empty period jumps to the nearest later
     * period with segments. While a fetch is pending, an empty period falls back to the old one.
     */
    private fun nextButtonTapped() {
        val savedStartDate = mStartDate
        when (mProgram.groupingStyle) {
            Program.ProgramGroupingStyle.DAY -> {
                mStartDate = mStartDate.plusDays(1)
            }

            Program.ProgramGroupingStyle.WEEK -> {
                mStartDate = mStartDate.plusWeeks(1)
            }

            Program.ProgramGroupingStyle.MONTH -> {
                mStartDate = mStartDate.plusMonths(1)
            }

            Program.ProgramGroupingStyle.YEAR -> {
                mStartDate = mStartDate.plusYears(1)
            }

            else -> {}
        }
        mEndDate = calculateLastDay(mStartDate, mProgram.groupingStyle)!!
        var segmentIndex = -1
        // Passing true makes fetchIfNeeded request forward, starting from the new period's start.
        if (!fetchIfNeeded(true)) {
            if (LangUtils.isEmpty(mDisplayList)) {
                for (i in mSegmentList.indices.reversed()) {
                    val segment = mSegmentList[i]
                    val segDate = toLocalDate(segment.airDate)
                    if (!mStartDate.isAfter(segDate)) {
                        segmentIndex = i
                        break
                    }
                }
                if (segmentIndex >= 0) {
                    val segment = mSegmentList[segmentIndex]
                    val segDate = toLocalDate(segment.airDate)
                    mStartDate =
                        calculateFirstDayOfDate(
                            segDate,
                            mProgram.groupingStyle
                        )
                    mEndDate = calculateLastDay(mStartDate, mProgram.groupingStyle)!!
                } else {
                    mStartDate = savedStartDate
                }
            }
        } else {
            if (LangUtils.isEmpty(mDisplayList)) {
                mStartDate = savedStartDate
            }
        }
        mEndDate = calculateLastDay(mStartDate, mProgram.groupingStyle)!!
        updateDateView()
        updateListView()
    }

    /**
     * Wires both navigation buttons and looks up the date label and panel. The buttons start with
     * the inactive tint, which setEnableStateForButton and the touch listener later switch.
     */
    private fun initDatePanel() {
        mCurrentDate.time = mLastSegmentDate.time
        mPrevDateButton = findViewById(R.id.button_prev_date)
        val prevDateButton = mPrevDateButton!!
        prevDateButton.background.setColorFilter(
            resources.getColor(R.color.inactive_navigation_buttons),
            PorterDuff.Mode.MULTIPLY
        )
        prevDateButton.setOnTouchListener(onNavigationButtonTouched)
        prevDateButton.setOnClickListener {
            prevButtonTapped()
        }
        mNextDateButton = findViewById(R.id.button_next_date)
        val nextDateButton = mNextDateButton!!
        nextDateButton.background.setColorFilter(
            resources.getColor(R.color.inactive_navigation_buttons),
            PorterDuff.Mode.MULTIPLY
        )
        nextDateButton.setOnTouchListener(onNavigationButtonTouched)
        nextDateButton.setOnClickListener {
            nextButtonTapped()
        }
        mCurrentDateView = findViewById(R.id.program_date)
        mDatePanelView = findViewById<View>(R.id.date_panel)
    }

    /**
     * The tint follows the enabled state: the inactive colour when enabled, the disabled colour
     * otherwise.
     */
    private fun setEnableStateForButton(enabled: Boolean, button: Button) {
        button.isEnabled = enabled
        if (enabled) {
            button.background.setColorFilter(
                resources.getColor(R.color.inactive_navigation_buttons),
                PorterDuff.Mode.MULTIPLY
            )
        } else {
            button.background.setColorFilter(
                resources.getColor(R.color.disabled_navigation_buttons),
                PorterDuff.Mode.MULTIPLY
            )
        }
    }

    /**
     * DAY lists put the play-all text first, so adapter positions are shifted by one against
     * mDisplayList for that style; other styles map one to one.
     */
    private fun showCurrentSegments(currentSegments: List<Segment>) {
        val segments: MutableList<Any?> = ArrayList()
        if (mProgram.groupingStyle == Program.ProgramGroupingStyle.DAY) {
            segments.add(mPlayAllItem)
        }
        segments.addAll(currentSegments)
        mListView.adapter = ProgramSegmentAdapter(
            this, segments
        )
    }

    /**
     * Sets the period label and decides which navigation buttons are shown.
     */
    private fun updateDateView() {
        val dateFormat: DateFormat
        var prefix = ""
        when (mProgram.groupingStyle) {
            Program.ProgramGroupingStyle.DAY -> {
                dateFormat = SimpleDateFormat("EEEE MMM d, yyyy")
            }

            Program.ProgramGroupingStyle.WEEK -> {
                dateFormat = SimpleDateFormat("MMM d, yyyy")
                prefix = "Week of "
            }

            Program.ProgramGroupingStyle.MONTH -> {
                dateFormat = SimpleDateFormat("MMMM yyyy")
            }

            Program.ProgramGroupingStyle.YEAR -> {
                dateFormat = SimpleDateFormat("yyyy")
            }

            else -> {
                dateFormat = SimpleDateFormat("MMM d, yyyy")
            }
        }
        if (null != mCurrentDateView) {
            // For example, WEEK with mStartDate on a Monday reads "Week of " followed by that
            // Monday in "MMM d, yyyy".
            mCurrentDateView!!.text = "$prefix${dateFormat.format(toDate(mStartDate))}"
        }
        // Next stays visible when some loaded segment airs after mStartDate and not before
        // mEndDate; for DAY, that is any segment after the shown day. Otherwise
        // endDateLimitForLaterSegments returns mSegmentListEndDate, which is not after itself, so
        // the button is hidden.
        if (mSegmentList.size > 0) {
            var dateInRange = false
            for (segment in mSegmentList) {
                val segStartDate = toLocalDate(segment.airDate)
                if (!mEndDate.isAfter(segStartDate) && mStartDate.isBefore(segStartDate)) {
                    dateInRange = true
                    break
                }
            }
            if (null != mNextDateButton) {
                if (dateInRange) {
                    mNextDateButton!!.visibility = View.VISIBLE
                } else {
                    val endDate = endDateLimitForLaterSegments()
                    if (endDate.isAfter(mSegmentListEndDate)) {
                        mNextDateButton!!.visibility = View.VISIBLE
                    } else {
                        mNextDateButton!!.visibility = View.INVISIBLE
                    }
                }
            }
            // Previous stays visible when a segment airs before mStartDate, or when the backward
            // fetch limit lies before the loaded start so that an earlier request can still be
            // made.
            dateInRange = false
            for (segment in mSegmentList) {
                val segStartDate = toLocalDate(segment.airDate)
                if (mStartDate.isAfter(segStartDate)) {
                    dateInRange = true
                    break
                }
            }
            if (null != mPrevDateButton) {
                val startDate = startDateLimitForEarlierSegments()
                if (dateInRange || startDate.isBefore(mSegmentListStartDate)) {
                    mPrevDateButton!!.visibility = View.VISIBLE
                } else {
                    mPrevDateButton!!.visibility = View.INVISIBLE
                }
            }
        } else {
            // With no segments loaded, both buttons are hidden and cannot be tapped.
            if (null != mPrevDateButton) {
                mPrevDateButton!!.visibility = View.INVISIBLE
            }
            if (null != mNextDateButton) {
                mNextDateButton!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Compares the period mStartDate..mEndDate with the loaded range, starts reloadSegments for
     * the part not yet loaded, and returns true when it did. resetRange is true for forward steps,
     * where limitStartDate is mStartDate and limitEndDate the loaded end. For backward steps,
     * limitStartDate is startDateLimitForEarlierSegments and limitEndDate is mEndDate. The first
     * matching case wins. Needs a non-empty mSegmentList.
     */
    private fun fetchIfNeeded(resetRange: Boolean): Boolean {
        var fetching = false
        val limitStartDate =
            if (resetRange) mStartDate else startDateLimitForEarlierSegments()
        val limitEndDate = if (resetRange) endDateLimitForLaterSegments() else mEndDate
        // In the newest-first order, lastSegment is the oldest loaded segment and firstSegment the
        // newest.
        val lastSegment = mSegmentList[mSegmentList.size - 1]
        val firstSegment = mSegmentList[0]
        val lastDate = toLocalDate(lastSegment.airDate)
        val firstDate = toLocalDate(firstSegment.airDate)
        // The period sticks out on both sides of the loaded range, so the whole limit range is
        // requested.
        if (mStartDate.isBefore(mSegmentListStartDate) && mEndDate.isAfter(mSegmentListEndDate)) {
            reloadSegments(limitStartDate, limitEndDate)
            fetching = true
        } else if (mEndDate.isAfter(mSegmentListEndDate) &&
            mStartDate.isAfter(mSegmentListStartDate) && mStartDate.isBefore(mSegmentListEndDate)
        ) {
            // The period starts inside the loaded range and ends after it, so loading runs from
            // the loaded end onwards.
            reloadSegments(mSegmentListEndDate, limitEndDate)
            fetching = true
        } else if (mStartDate.isEqual(mSegmentListEndDate)) {
            // The period starts exactly on the loaded end.
            reloadSegments(mSegmentListEndDate, limitEndDate)
            fetching = true
        } else if (mStartDate.isBefore(mSegmentListStartDate) &&
            !mEndDate.isBefore(mSegmentListStartDate) && mEndDate.isBefore(
                mSegmentListEndDate
            )
        ) {
            // The period starts before the loaded range and ends inside it. For example, a MONTH
            // step back to the month straddling the loaded start requests from the backward limit
            // up to that start.
            reloadSegments(limitStartDate, mSegmentListStartDate)
            fetching = true
        } else if (mStartDate.isAfter(mSegmentListEndDate)) {
            reloadSegments(mSegmentListEndDate, limitEndDate)
            fetching = true
        } else if (mEndDate.isBefore(mSegmentListStartDate)) {
            // The period lies wholly before the loaded range. For example, DAY with the loaded
            // start on day S and the period on day S-1 requests from the backward limit up to S.
            reloadSegments(limitStartDate, mSegmentListStartDate)
            fetching = true
        } else if (mStartDate.isBefore(lastDate) &&
            mSegmentListStartDate.isAfter(startDateLimitForEarlierSegments())
        ) {
            // The period starts before the oldest loaded segment while the backward limit still
            // lies before the loaded start.
            reloadSegments(
                limitStartDate, limitEndDate
            )
            fetching = true
        } else if (mEndDate.isAfter(firstDate) &&
            mSegmentListEndDate.isBefore(endDateLimitForLaterSegments())
        ) {
            reloadSegments(
                limitStartDate, limitEndDate
            )
            fetching = true
        }
        // mDisplayList is rebuilt from the segments already loaded whether or not a request
        // started; a started request updates the screen again through updateScreen.
        createDisplayData()
        return fetching
    }

    companion object {
        internal const val TAG = "ProgramDetailsActivity"
        private const val SELECTED_PROGRAM = "selectedProgram"
        private const val METRICS = "metrics"

        /**
         * Last day of the period that starts at date. DAY leaves date unchanged; WEEK gives the
         * Sunday of the same ISO week; MONTH and YEAR give the month's or year's last day;
         * SEPARATE adds one month. A null style returns date unchanged, and a null date throws for
         * every style except DAY and the null style.
         */
        fun calculateLastDay(date: LocalDate?, groupingStyle: Program.ProgramGroupingStyle?): LocalDate? {
            var result = date
            when (groupingStyle) {
                Program.ProgramGroupingStyle.DAY -> {}

                Program.ProgramGroupingStyle.WEEK -> {
                    result = result!!.with(ChronoField.DAY_OF_WEEK, 7)
                }

                Program.ProgramGroupingStyle.MONTH -> {
                    result = result!!.with(TemporalAdjusters.lastDayOfMonth())
                }

                Program.ProgramGroupingStyle.YEAR -> {
                    result = result!!.with(TemporalAdjusters.lastDayOfYear())
                }

                Program.ProgramGroupingStyle.SEPARATE -> result = result!!.plusMonths(1)
                else -> {}
            }
            return result
        }

        /**
         * Start of the period containing date: the same day for DAY, the Monday of its ISO week,
         * or the first day of its month or year. SEPARATE goes back one month, so with
         * calculateLastDay a SEPARATE program opened today covers one month back through roughly
         * today. A null style yields today regardless of date.
         */
        fun calculateFirstDayOfDate(
            date: LocalDate,
            groupingStyle: Program.ProgramGroupingStyle?
        ): LocalDate {
            var result = date
            when (groupingStyle) {
                Program.ProgramGroupingStyle.DAY -> {}

                Program.ProgramGroupingStyle.WEEK -> {
                    result = result.with(ChronoField.DAY_OF_WEEK, 1)
                }

                Program.ProgramGroupingStyle.MONTH -> {
                    result = result.with(ChronoField.DAY_OF_MONTH, 1)
                }

                Program.ProgramGroupingStyle.YEAR -> {
                    result = result.with(ChronoField.DAY_OF_YEAR, 1)
                }

                Program.ProgramGroupingStyle.SEPARATE -> result = result.minusMonths(1)
                else -> {
                    result = LocalDate.now()
                }
            }
            return result
        }

        /**
         * Opens the screen for program. The metrics bundle is attached only when given, and
         * onCreate reads both extras back.
         */
        @JvmStatic
        fun start(ctx: Context, program: Program?, metricsBundle: ProgramScreenMetricsBundle?) {
            val intent = Intent(ctx, ProgramDetailsActivity::class.java)
            intent.putExtra(SELECTED_PROGRAM, program as Serializable?)
            if (null != metricsBundle) {
                intent.putExtra(METRICS, metricsBundle.bundle)
            }
            ctx.startActivity(intent)
        }

        /**
         * Sorts by ascending position; a null on either side counts as equal.
         */
        internal fun compareByPosition(o1: Segment?, o2: Segment?): Int {
            return if (null != o1 && null != o2) {
                o1.position.compareTo(o2.position)
            } else {
                0
            }
        }

        // Newest air date first
        internal fun compareByAirDate(o1: Segment?, o2: Segment?): Int {
            // Comparing o2 to o1 reverses the natural date order. A null air date on either
            // segment throws.
            return if (null != o1 && null != o2) {
                o2.airDate!!.compareTo(o1.airDate)
            } else {
                0
            }
        }

        /**
         * Reads the instant in the device's default zone, so the resulting local day depends on
         * that zone; a null date throws.
         */
        internal fun toLocalDate(date: Date?): LocalDate {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(date!!.time), ZoneId.systemDefault())
                .toLocalDate()
        }

        /**
         * Returns midnight at the start of the day in the default zone, the inverse of toLocalDate
         * for whole days; a null date throws.
         */
        internal fun toDate(localDate: LocalDate?): Date {
            val datetime = localDate!!.atStartOfDay(ZoneId.systemDefault())
            val millis = datetime.toInstant().toEpochMilli()
            return Date(millis)
        }
    }
}

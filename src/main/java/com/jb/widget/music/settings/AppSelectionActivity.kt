/*
 * Lets the user pick one installed app that lives outside /system/, /vendor/ and /product/, and
 * returns its label and package name to the calling activity. loadApps collects the installed
 * apps, marks likely media apps as selected, sorts them and passes them to AppListAdapter. The
 * adapter puts a media header at the top and an other-apps header before the first unselected app.
 * A tap maps its list position back to an entry. The first entry returns nulls, and apps that
 * MusicPlayer.fromPackage already recognises are dimmed and refused with a toast.
 */
package com.jb.widget.music.settings

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.jb.widget.music.R
import com.jb.widget.music.databinding.ContentApkSelectionBinding
import app.mediaplayer.MusicPlayer
import app.notice.AppIcons
import app.logging.Logger
import kotlin.math.max

class AppSelectionActivity : AppCompatActivity() {
    private lateinit var binding: ContentApkSelectionBinding
    private lateinit var adapter: AppListAdapter

    /**
     * Must run after onCreate has created the adapter. It builds the whole list in one pass and
     * replaces any earlier items through setItems.
     */
    private fun loadApps() {
        val mediaAppPackages = HashSet<String?>()    // packages of the apps that android offers for audio or video
        run {
            val displayIntent = Intent("android.intent.action.VIEW")
            val mediaAppList = ArrayList<ResolveInfo>()

            displayIntent.type = "audio/*"
            mediaAppList += packageManager.queryIntentActivities(displayIntent, 0)
            displayIntent.type = "video/*"
            mediaAppList += packageManager.queryIntentActivities(displayIntent, 0)
            displayIntent.type = null
            // The third query looks for activities that view one MediaStore internal audio item by
            // URI, with no MIME type set.
            displayIntent.data = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "1")
            mediaAppList += packageManager.queryIntentActivities(displayIntent, 0)

            for (info in mediaAppList) {
                info.activityInfo.packageName.let {
                    Logger.log("sorting player upfront: %s", it)
                    mediaAppPackages += it
                }
            }
        }

        // An app is dropped when its sourceDir path contains /system/, /vendor/ or /product/.
        val loadedAppInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA).map {
            info -> AppInfo(packageManager, info)
        }.filterNot {
            it.sourceDir.contains("/system/") || it.sourceDir.contains("/vendor/") || it.sourceDir.contains("/product/")
        }

        for (i in loadedAppInfos) {
            val appLabel = AppIcons.getAppLabel(applicationContext, i.packageName)
            // An app is marked selected when MusicPlayer knows its package, when it answered a
            // media query above, or when its package name or label starts with a keyword, with
            // case kept as written. For example, a package named "radio.fm" matches, but
            // "com.x.radio" does not, because the keyword must be a prefix. Once an app is
            // selected, later checks cannot clear it.
            i.selected = i.selected || MusicPlayer.fromPackage(i.packageName) != null
            i.selected = i.selected || mediaAppPackages.contains(i.packageName)
            for (keywordFilter in listOf(
                "player",
                "stream",
                "cast",
                "music",
                "audio",
                "video",
                "movie",
                "tv",
                "tube",
                "station",
                "sound",
                "radio")) {
                i.selected = i.selected ||
                        if (i.selected) true else i.packageName!!.startsWith(keywordFilter)
                i.selected = i.selected ||
                        if (i.selected) true else appLabel.startsWith(keywordFilter)
            }
        }

        val sortedList = ArrayList<AppInfo>()
        sortedList.addAll(loadedAppInfos.sortedWith(AppInfoComparator()))
        // The select-none entry goes to index 0 after sorting, so the comparator never moves it.
        // The adapter depends on it being at array index 0.
        sortedList.add(0, AppInfo(getString(R.string.settings_appselection_selectnone)))

        adapter.setItems(sortedList)
    }

    /**
     * A null info puts null extras for both keys. That is how choosing "none" is reported as a
     * successful result.
     */
    private fun returnSelection(info: AppInfo?) {
        val resultIntent = Intent()

        resultIntent.putExtra("app_label", info?.label)
        resultIntent.putExtra("app_packagename", info?.packageName)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ContentApkSelectionBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        adapter = AppListAdapter(applicationContext)
        binding.listViewApps.adapter = adapter
        binding.listViewApps.setEmptyView(binding.emptyView)
        // Header rows are disabled by isEnabled, and this check drops any click that still reaches
        // one.
        binding.listViewApps.setOnItemClickListener { _, _, position, _ ->
            if (adapter.getItemViewType(position) == LIST_ITEM_TYPE_HEADER) return@setOnItemClickListener

            val itemInfo = adapter.getItem(position)
            if (MusicPlayer.fromPackage(itemInfo.packageName) == null) {
                // List position 1 is the select-none entry (array index 0), so it returns null
                // instead of that placeholder.
                returnSelection(if (position == 1) null else adapter.getItem(position))
            } else {
                Toast.makeText(applicationContext, R.string.settings_appselection_toast_alreadyselected, Toast.LENGTH_SHORT).show()
            }
        }

        // Posting defers loading until after onCreate returns. It still runs on the main thread.
        binding.listViewApps.post {
            loadApps()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()// override up navigation behavior so it is the same as pressing back
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Describes one list entry. It is either a real installed app or the label-only select-none
     * row.
     */
    class AppInfo {
        val label: String
        val icon: Drawable?
        val packageName: String?
        val sourceDir: String
        /**
         * Set during loadApps. It decides the sort order and where the other-apps header goes.
         */
        var selected = false

        constructor(packageManager: PackageManager, info: ApplicationInfo) {
            icon = packageManager.getApplicationIcon(info)
            label = packageManager.getApplicationLabel(info).toString()
            packageName = info.packageName
            sourceDir = info.sourceDir
        }

        /**
         * Used for the select-none row, which has no icon and no package. Its empty sourceDir is
         * never filtered.
         */
        constructor(selectNoneMessage: String) {
            icon = null
            label = selectNoneMessage
            sourceDir = ""
            packageName = null
        }
    }

    /**
     * Shows the entries with two extra header rows, so list positions and array indices differ by
     * 0, 1 or 2.
     */
    private class AppListAdapter(context: Context) : BaseAdapter() {
        private val appInfos = ArrayList<AppInfo>()
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        fun setItems(items: List<AppInfo>) {
            appInfos.clear()
            appInfos.addAll(items)
            // the header of the other apps goes above the first app that is not a media app
            for (i in 1 until appInfos.size) {
                if (!appInfos[i].selected) {
                    // Index 0 is skipped because it is the select-none entry. For the array [none,
                    // A(sel), B(sel), C], i is 3 and the header goes to position 4. If no entry is
                    // unselected, the earlier value stays.
                    otherHeaderPosition = max(2, i+1)
                    break
                }
            }
            notifyDataSetChanged()
        }


        // list position = array index + number of headers above it

        private var mediaHeaderPosition = 0
        private var otherHeaderPosition = 2 // header above the apps that are not media apps
        private val firstAppPosition = 1

        private fun isHeaderPosition(position: Int) = position == mediaHeaderPosition || position == otherHeaderPosition

        /**
         * Subtracts one for each header above the position. With otherHeaderPosition at 4,
         * position 5 becomes index 3 and position 2 becomes index 1.
         */
        private fun toArrayPosition(position: Int): Int {
            var arrayPosition = position
            if (arrayPosition > otherHeaderPosition) {
                --arrayPosition
            }
            if (arrayPosition > mediaHeaderPosition) {
                --arrayPosition
            }
            return arrayPosition
        }

        /**
         * Positions outside the list give a placeholder entry labelled "?" instead of throwing.
         */
        override fun getItem(position: Int) = if (position in 0 until count) {
            appInfos[toArrayPosition(position)]
        } else {
            AppInfo("?")
        }

        /**
         * An empty array shows no rows at all, headers included, so the empty view appears.
         * Otherwise the two header rows are added to the count.
         */
        override fun getCount(): Int {
            return if (appInfos.size == 0) {
                0
            } else {
                appInfos.size + 2
            }
        }

        /**
         * Headers use their position as id. The select-none row has a null package, so its id is
         * 0.
         */
        override fun getItemId(position: Int) = if (isHeaderPosition(position)) {
            position.toLong()
        } else {
            getItem(position).packageName?.hashCode()?.toLong() ?: 0
        }

        override fun getItemViewType(position: Int) = if (isHeaderPosition(position)) {
            LIST_ITEM_TYPE_HEADER
        } else {
            LIST_ITEM_TYPE_APP
        }

        override fun isEnabled(position: Int) = !isHeaderPosition(position)

        /**
         * Two view types, so ListView only recycles an app row into an app row and a header row
         * into a header row.
         */
        override fun getViewTypeCount() = 2

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val viewType = getItemViewType(position)
            var view = convertView
            if (viewType == LIST_ITEM_TYPE_APP) {
                val item = getItem(position)
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_item_app, parent, false)
                    view.tag = AppViewHolder(view!!)
                }
                val holder = view!!.tag as AppViewHolder

                holder.titleView.text = item.label
                // Position 1, the select-none row, is drawn without an icon.
                if (position > firstAppPosition) {
                    holder.iconView.setImageDrawable(item.icon)
                    holder.iconView.visibility = View.VISIBLE
                } else {
                    holder.iconView.visibility = View.GONE
                }
                // Apps that MusicPlayer already knows are drawn at half alpha, matching the toast
                // the click listener shows. The select-none row is never dimmed.
                if (position != firstAppPosition && MusicPlayer.fromPackage(item.packageName) != null) {
                    holder.rootView.alpha = 0.5f
                } else {
                    holder.rootView.alpha = 1f
                }
            } else {
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_header, parent, false)
                    view.tag = HeaderViewHolder(view!!)
                }
                val holder = view!!.tag as HeaderViewHolder

                if (position == mediaHeaderPosition) {
                    holder.titleView.setText(R.string.settings_appselection_listheader_media)
                } else {
                    holder.titleView.setText(R.string.settings_appselection_listheader_other)
                }
            }

            return view
        }
    }

    private class HeaderViewHolder(v: View) {
        val titleView: TextView = v.findViewById(R.id.header_title)
    }

    private class AppViewHolder(v: View) {
        val rootView: View = v
        val iconView: ImageView = v.findViewById(R.id.app_icon)
        val titleView: TextView = v.findViewById(R.id.app_title)
    }

    /**
     * Null sorts first. Then selected apps come before unselected ones, and each group is ordered
     * by String.compareTo on the label, which is case-sensitive.
     */
    private class AppInfoComparator : Comparator<AppInfo?> {
        override fun compare(lhs: AppInfo?, rhs: AppInfo?): Int {
            if (lhs == null) {
                return -1
            } else if (rhs == null) {
                return 1
            } else if (lhs.selected && !rhs.selected) { // selected apps first, then alphabetically by label
                return -1
            } else if (!lhs.selected && rhs.selected) {
                return 1
            }
            return lhs.label.compareTo(rhs.label)
        }
    }

    companion object {
        /**
         * These values are what getItemViewType returns. They must stay below getViewTypeCount,
         * which is 2.
         */
        private const val LIST_ITEM_TYPE_APP = 0
        private const val LIST_ITEM_TYPE_HEADER = 1
    }
}

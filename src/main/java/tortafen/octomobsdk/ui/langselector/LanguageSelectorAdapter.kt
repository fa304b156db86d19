/*
 * Feeds a spinner or list with one row per language code in PrefGame.supportedLangs, pairing each
 * code with a flag drawable when one is mapped. The adapter keeps no copy of the list: counting,
 * item lookup and every row bind rebuild it from the preference, so a change to the supported
 * languages shows on the next redraw. The closed view and the drop-down rows both go through the
 * same row builder, which reuses a recycled row when it is given one.
 */
package tortafen.octomobsdk.ui.langselector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import com.tortafen.sdk.R
import com.tortafen.sdk.databinding.ItemLangBinding
import tortafen.common.extensions.setVisibleOrGone
import tortafen.octomobsdk.shared.PrefGame

class LanguageSelectorAdapter(ctx: Context) : ArrayAdapter<Any>(ctx, 0) {
    companion object {
        private fun buildLanguageList(): ArrayList<LanguageItem> {
            return ArrayList<LanguageItem>().apply {
                for (l in PrefGame.supportedLangs) {
                    // Only the listed codes get a flag; any other code, for example "nl", gets a
                    // null icon, and its row shows the text "NL" instead.
                    val flag = when (l) {
						"cz" -> R.drawable.flag_cz
						"de" -> R.drawable.flag_de
						"en" -> R.drawable.flag_en
						"es" -> R.drawable.flag_es
						"fr" -> R.drawable.flag_fr
						"it" -> R.drawable.flag_it
						"jp" -> R.drawable.flag_jp
						"pl" -> R.drawable.flag_pl
						"ro" -> R.drawable.flag_ro
						"ru" -> R.drawable.flag_ru
						else -> null
					}
                    add(LanguageItem(flag, l))
                }
            }
        }
    }

    val languages: List<LanguageItem>
        get() = buildLanguageList()

    fun buildLanguageList(): List<LanguageItem> = Companion.buildLanguageList()

    /**
     * The size comes from the rebuilt list, not from the ArrayAdapter's own storage, which this
     * class never fills.
     */
    override fun getCount(): Int {
        return buildLanguageList().size
    }

    override fun getItem(pos: Int): Any {
        return buildLanguageList()[pos]
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return inflateItemView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return inflateItemView(position, convertView, parent)
    }

    fun inflateItemView(position: Int, convertView: View?, parent: ViewGroup): RelativeLayout {
        val item = buildLanguageList()[position]
        val itemView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_lang, parent, false)
        // missingId tracks which child lookup is in progress, so the exception below names the
        // first required view that the row layout lacks.
        var missingId = R.id.ivCountry
        var binding: ItemLangBinding? = null
        val ivCountry = ViewBindings.findChildViewById<ImageView>(itemView, missingId)
        if (ivCountry != null) {
            missingId = R.id.tvCountry
            val tvCountry = ViewBindings.findChildViewById<TextView>(itemView, missingId)
            if (tvCountry != null) {
                binding = ItemLangBinding(itemView as RelativeLayout, ivCountry, tvCountry)
            }
        }
        if (binding == null) {
            throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(missingId))
        }
        // A recycled row drops the flag it showed when this code has none.
        item.icon?.let { binding.ivCountry.setImageResource(it) } ?: binding.ivCountry.setImageDrawable(null)
        binding.tvCountry.text = item.countryCode.uppercase()
        // The country code text is only shown when there is no flag icon
        binding.tvCountry.setVisibleOrGone(item.icon == null)
        return binding.root
    }
}

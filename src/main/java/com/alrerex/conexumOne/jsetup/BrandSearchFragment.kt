/*
 * Lets the user pick the device's brand in a setup step, either by tapping a row in a brand list
 * or by photographing the remote and sending the picture for recognition. The list path goes
 * through BrandAdapter and submitSelection, which stores the brand on mainActivity.currentDevice
 * and advances the host's stage. The camera path runs checkPermissionsAndCapture, then
 * onActivityResult, then a background task that calls compressAndSaveImage and
 * ConexumApi.recognizeImage. That task fills selectedBrand and selectedCodeNum, which the Yes
 * button later copies to the device. The mode field picks which of the two layouts is shown.
 */
package com.alrerex.conexumOne.jsetup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.model.Brand
import com.alrerex.conexumOne.network.ConexumApi

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

@Suppress("SpellCheckingInspection")
class BrandSearchFragment : Fragment() {

    /**
     * Set in onActivityCreated; every handler and the adapter use it, so none of them may run
     * before that callback.
     */
    private lateinit var mainActivity: JAddDeviceActivity
    private lateinit var brandAdapter: BrandAdapter
    /**
     * Taken from mainActivity.currentStageIndex when the view is set up, so later selections can
     * be checked against the stage this screen was built for.
     */
    private var stageIndex: Int = 0
    /**
     * Filled only by the recognition result on the camera path and read by the Yes button; list
     * taps never touch it.
     */
    private var selectedBrand: Brand?=null
    private var selectedCodeNum: String?=null
    /**
     * Absolute path of the temp file the camera writes to. It is set before the capture intent
     * starts and read again in onActivityResult and compressAndSaveImage.
     */
    private var imagePath:String? =null

    private val brandList = ArrayList<Brand>()
    /**
     * Position of the highlighted row in brandList; -1 means nothing is picked, which
     * submitSelection treats as "show a notice and stop".
     */
    private var selectedIndex = -1

    private var mode=0  //0=list   1=camera

    private val requestCodeCapture=1002
    private val requestCodePermission=1003

    /**
     * Each call makes a new uniquely named file in the app's external Pictures dir and records its
     * path in imagePath. It throws IOException if the file can't be created.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val tmpFile=File.createTempFile("JPEG_IMAGE_SEARCH_", ".jpg", mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        imagePath=tmpFile.absolutePath
        return tmpFile
    }

    private fun checkPermissionsAndCapture() {
        // If either storage permission is missing, it only asks for both and returns; no photo is
        // taken on that tap.
        if ((ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
            (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )) {
            ActivityCompat.requestPermissions(mainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCodePermission)
        } else {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(mainActivity.packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider declared by the app, or
                    // getUriForFile throws. The content URI lets the camera app write into the
                    // private file.
                    val photoURI = FileProvider.getUriForFile((mainActivity),
                        "com.alrerex.conexum.fileProvider",
                        photoFile)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, requestCodeCapture)
                }
            }
        }
    }

    /**
     * Shows exactly one of the two layouts: mode 0 shows the brand list and mode 1 shows the
     * camera panel.
     */
    private fun updateLayoutVisibility() {
        requireView().findViewById<ConstraintLayout>(R.id.brandLayout).visibility=if (mode==0) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.cameraLayout).visibility=if (mode==1) View.VISIBLE else View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast fails unless the host activity is a JAddDeviceActivity.
        mainActivity = activity as JAddDeviceActivity
        stageIndex= mainActivity.currentStageIndex
        brandList.clear()
        // Major brands are preferred; the full brands list is used only when the host has no major
        // brands.
        brandList.addAll(mainActivity.majorBrands)
        if (brandList.isEmpty())
            brandList.addAll(mainActivity.brands)

        brandAdapter = BrandAdapter(brandList)
        view!!.findViewById<ListView>(R.id.lvBrand).adapter=brandAdapter
        // A tap both highlights the row and submits it at once, so there is no separate confirm
        // step on the list path.
        view!!.findViewById<ListView>(R.id.lvBrand).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            selectedIndex=position
            brandAdapter.notifyDataSetChanged()
            submitSelection()
        }

        requireView().findViewById<Button>(R.id.btnModeList).setOnClickListener {
            mode=0
            updateLayoutVisibility()
        }

        requireView().findViewById<Button>(R.id.btnModeCamera).setOnClickListener {
            mode=1
            updateLayoutVisibility()
        }

        requireView().findViewById<Button>(R.id.btnTakePhoto).setOnClickListener {
            checkPermissionsAndCapture()
        }

        // "No" retakes a photo through the same permission and capture path as the Take Photo
        // button.
        requireView().findViewById<Button>(R.id.btnSearchNo).setOnClickListener {
            checkPermissionsAndCapture()
        }

        requireView().findViewById<Button>(R.id.btnSearchYes).setOnClickListener {
            // Does nothing until a recognition has set selectedBrand. The code number falls back
            // to an empty string when recognition returned none.
            if (selectedBrand!=null) {
                mainActivity.currentDevice.brand=selectedBrand!!
                mainActivity.currentDevice.codeNum=selectedCodeNum?:""

                mainActivity.advanceStage()
            }
        }

        requireView().findViewById<Button>(R.id.btnOther).setOnClickListener {
            mainActivity.showOtherBrand=true
            // Turns on the host's other-brand flag and replaces this screen with
            // BrandOtherFragment.
            mainActivity.replaceHistory(BrandOtherFragment())
        }

        // Applies the initial mode 0, so the list shows first.
        updateLayoutVisibility()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_device, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when(item.itemId){
            // The toolbar's next action follows the same path as a list tap, including the
            // no-selection notice.
            R.id.action_next->{
                submitSelection()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_j_brand,container,false) as ViewGroup
    }

    /**
     * Stores brandList[selectedIndex] as the device brand and moves the host forward. It works
     * only from the list selection and ignores any camera result.
     */
    fun submitSelection(){
        if (selectedIndex==-1) {
            Toast.makeText(mainActivity, getString(R.string.select_brand_notice), Toast.LENGTH_SHORT).show()
            return
        }

        // Returns quietly when mainActivity.isDifferentStage(stageIndex) is true, so a late tap
        // can't write the brand or advance again for another stage.
        if (mainActivity.isDifferentStage(stageIndex))
            return

        mainActivity.currentDevice.brand=brandList[selectedIndex]
        mainActivity.advanceStage()
    }

    /**
     * Wraps the same brandList instance the fragment filled, so selectedIndex positions line up
     * with the rows. A null list counts as zero rows.
     */
    private inner class BrandAdapter(private var brands: ArrayList<Brand>?) : BaseAdapter() {

        override fun getCount(): Int =
            if (brands == null) 0 else brands!!.size

        override fun getItem(position: Int): Brand =
            brands!![position]

        /**
         * Every row reports id 0; the click handler uses the position, not the id.
         */
        override fun getItemId(position: Int): Long = 0

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val rowView: View
            // Rows are recycled through the tag-stored ViewHolder, so a new row is inflated only
            // when convertView is null.
            if (convertView == null) {
                holder = ViewHolder()
                rowView = layoutInflater.inflate(R.layout.item_j_brand, parent, false)
                holder.nameView = rowView.findViewById(R.id.tvName)
                holder.layoutView = rowView.findViewById(R.id.layout)
                rowView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                rowView = convertView
            }
            val brand = (brands!![position])
            holder.nameView?.text = brand.name

            // Both branches set background and text colour, because a recycled row may still carry
            // the highlight from another position.
            if (selectedIndex==position) {
                holder.layoutView?.setBackgroundColor(ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary))
                holder.nameView?.setTextColor(ContextCompat.getColor(mainActivity, R.color.white))
            } else {
                holder.layoutView?.setBackgroundResource(R.drawable.transparent)
                holder.nameView?.setTextColor(ContextCompat.getColor(mainActivity, R.color.black))
            }
            return rowView
        }

        private inner class ViewHolder {
            var nameView: TextView? = null
            var layoutView: ConstraintLayout? = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a finished capture with RESULT_OK is handled; a cancelled capture leaves the screen
        // as it was.
        if (requestCode==requestCodeCapture && resultCode == Activity.RESULT_OK) {
            mainActivity.runOnUiThread {
                // Hides the take-photo button and the old answer, shows the progress bar, and
                // clears the name and image before the new result comes in.
                view!!.findViewById<Button>(R.id.btnTakePhoto).visibility=View.INVISIBLE
                view!!.findViewById<ConstraintLayout>(R.id.layoutAnswer).visibility=View.INVISIBLE
                view!!.findViewById<ProgressBar>(R.id.cameraProgressBar).visibility=View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvSearchBrandName).text=""
                view!!.findViewById<ImageView>(R.id.ivDisplay).setImageResource(0)
            }

            Log.d("img", imagePath+"")
            // Runs off the main thread through AsyncTask.execute; every view change inside is
            // posted back with runOnUiThread, and skipped once the user has left this screen.
            val recognizeTask = Runnable {
                // With no recorded photo path the task does nothing, and the progress bar stays
                // visible.
                if (imagePath != null) {
                    val outFile = compressAndSaveImage(mainActivity, imagePath!!, "tosend")
                    val cFile=File(outFile)
                    if (cFile.exists()) {
                        // The preview shows the compressed copy that is uploaded, not the
                        // full-size photo.
                        val cFileBmp = BitmapFactory.decodeFile(cFile.absolutePath)
                        mainActivity.runOnUiThread {
                            view?.findViewById<ImageView>(R.id.ivDisplay)?.setImageBitmap(cFileBmp)
                        }
                    }

                    val api = ConexumApi(mainActivity)
                    // This network call blocks, which is why it runs inside the background
                    // Runnable.
                    val recognition=api.recognizeImage(outFile, mainActivity.currentDevice.region, mainActivity.currentDevice.categoryId)
                    mainActivity.runOnUiThread {
                        view?.findViewById<ProgressBar>(R.id.cameraProgressBar)?.visibility=View.INVISIBLE
                        view?.findViewById<ConstraintLayout>(R.id.layoutAnswer)?.visibility=View.VISIBLE
                    }
                    // On failure the server message is shown and only "No" is offered, so the user
                    // can retake but not confirm.
                    if (!recognition.isSuccess) {
                        mainActivity.runOnUiThread {
                            view?.findViewById<TextView>(R.id.tvSearchBrandName)?.text=recognition.message
                            view?.findViewById<Button>(R.id.btnSearchNo)?.visibility=View.VISIBLE
                            view?.findViewById<Button>(R.id.btnSearchYes)?.visibility=View.GONE
                        }
                        return@Runnable
                    }

                    mainActivity.runOnUiThread {
                        // Only the first brand id and first brand name are used. The state fields
                        // are written inside runOnUiThread, so the Yes handler reads them on the
                        // same thread.
                        if (!recognition.brandName.isEmpty()) {
                            val brandId=recognition.brandIds[0]
                            val brandName=recognition.brandName[0]
                            selectedBrand=Brand(brandId, brandName, 1)
                            // When no code numbers come back, selectedCodeNum is cleared, so the
                            // Yes handler stores no code number for this brand.
                            selectedCodeNum = if (recognition.codeNums.isEmpty()) null else recognition.codeNums[0]
                            view?.findViewById<TextView>(R.id.tvSearchBrandName)?.text="Remote Brand is "+selectedBrand?.name
                            view?.findViewById<Button>(R.id.btnSearchNo)?.visibility=View.VISIBLE
                            view?.findViewById<Button>(R.id.btnSearchYes)?.visibility=View.VISIBLE

                        } else
                        {
                            view?.findViewById<Button>(R.id.btnSearchNo)?.visibility=View.VISIBLE
                            view?.findViewById<Button>(R.id.btnSearchYes)?.visibility=View.GONE
                            view?.findViewById<TextView>(R.id.tvSearchBrandName)?.text="No brand detected, please try again."
                        }
                    }
                }
            }
            AsyncTask.execute(recognizeTask)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns the largest power of two that still keeps both halved dimensions above the target.
     * Example: 4000x3000 against 800x800 gives halves of 2000x1500. At size 1 both halves exceed
     * 800, so the size becomes 2. At 2 they are 1000 and 750, and 750 is not above 800, so it
     * returns 2 and the image decodes at 2000x1500.
     */
    fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        var inSampleSize = 1

        val height = options.outHeight
        val width = options.outWidth

        Log.d("MemoryInformation", "image height: $height---image width: $width")

        // An image already within the target in both dimensions keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        Log.d("MemoryInformation", "inSampleSize: $inSampleSize")

        return inSampleSize
    }

    fun compressAndSaveImage(context: Context, filePath: String, fileName: String):String {
        // The first decode with inJustDecodeBounds only reads the dimensions into bmOption,
        // without allocating pixels.
        var bmOption= BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        BitmapFactory.decodeFile(filePath, bmOption)
        val sampleSize = calculateSampleSize(bmOption, 800, 800)

        bmOption.inSampleSize=sampleSize
        bmOption.inJustDecodeBounds = false

        bmOption.inPreferredConfig = Bitmap.Config.ARGB_8888
        var bm= BitmapFactory.decodeFile(filePath, bmOption)
        // The orientation comes from the imagePath field, not filePath; the one caller shown
        // passes imagePath for both.
        val exif = ExifInterface(imagePath?:"")
        val orientation:Int = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        // The EXIF rotation is applied to the pixels, so the JPEG written below is upright on its
        // own. Other orientation values, such as flips, leave the bitmap unrotated.
        if ( orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            val matrix =  Matrix()
            matrix.postRotate(180f)
            bm =  Bitmap.createBitmap(bm,0,0,bm.width,bm.height,matrix,true)
        }
        else {
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                val matrix =  Matrix()
                matrix.postRotate(270f)
                bm =  Bitmap.createBitmap(bm,0,0,bm.width,bm.height,matrix,true)
            }
            else {
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    val matrix =  Matrix()
                    matrix.postRotate(90f)
                    bm =  Bitmap.createBitmap(bm,0,0,bm.width,bm.height,matrix,true)
                }
            }
        }

        // Starts at quality 100 and lowers it by 5 until the JPEG is under 716800 bytes. Example:
        // 900000 bytes at 100 retries at 95, and the first quality giving a smaller output is
        // kept.
        var quality=100
        do {
            val stream =  ByteArrayOutputStream()
            Log.d("compressBitmap", "Quality: $quality");
            bm.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            val byteArray = stream.toByteArray();
            if (byteArray.size >= 716800) quality -= 5
            Log.d("compressBitmap", "Size: " + (byteArray.size / 1024) + " kb");
        } while (byteArray.size >= 716800);

        // The bitmap is compressed again at the chosen quality, this time straight into the output
        // file.
        try {
            Log.d("compressBitmap", "cacheDir: "+context.cacheDir)
            // The path is the file in the cache dir; the same expression is returned below, so
            // caller and writer agree on the file.
            FileOutputStream(context.cacheDir.toString() + "/" + fileName).use { out ->
                bm.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.flush()
            }

        } catch (e: Exception) {
            Log.e("compressBitmap", "Error on saving file");
            // No earlier photo is left under this name to be sent instead.
            File(context.cacheDir.toString() + "/" + fileName).delete()
        }
        // The path is returned even after a failed write, so callers check that the file exists,
        // as onActivityResult does before showing the preview.
        return context.cacheDir.toString() + "/" + fileName
    }
}

/*
 * Runs a bound Android service that owns the BLE GATT link to the device held in MainApplication
 * and turns it into a channel that carries one request at a time. Connection, service-discovery
 * and MTU results arrive in mGattCallback and are re-sent as app broadcasts, with one automatic
 * reconnect after a failure. Requests enter writeQueue through writeRXCharacteristic, and
 * writeNextValueFromQueue sends the head, marks bluetoothIsWriting busy and starts a one-second
 * timer. onCharacteristicChanged rebuilds the reply from MTU-sized notifications, broadcasts it
 * with its two-byte request address and class, frees the channel and sends the next request; on a
 * timeout or a failed write the request is resent or an empty reply is broadcast. The GATT object
 * is stored in MainApplication and is read and replaced there, not held by this class.
 */
package com.renbevik.tddrivetool.presentation.bluetooth

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.renbevik.tddrivetool.models.BLERequest
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.Logger
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

/**
 * The code needs this order: connect, then discoverServices after ACTION_GATT_CONNECTED, then
 * initialiseCharacteristic and enableTXNotification after ACTION_GATT_SERVICES_DISCOVERED. Only
 * after that does writeRXCharacteristic send anything, because it returns early while rxService or
 * mSendChar is null.
 */
class BLEDeviceService : Service() {

    private val TAG = BLEDeviceService::class.java.simpleName
    /**
     * Used to match read results and as the characteristic whose notifications
     * enableTXNotification turns on.
     */
    private var mReceiveChar: BluetoothGattCharacteristic? = null
    var mSendChar: BluetoothGattCharacteristic? = null
    /**
     * Reply buffer for the current request. It is assigned on the first notification chunk, grown
     * by later chunks, and set to an empty array when a request is skipped.
     */
    lateinit var data: ByteArray
    /**
     * Bytes 2 and 3 of the request last sent. This lateinit field is set only in
     * writeNextValueFromQueue, so a notification or timeout before the first send would throw.
     */
    lateinit var mRequestAddress: ByteArray
    /**
     * FIFO of pending requests. writeRXCharacteristic and writeNextValueFromQueue both lock the
     * service instance while they touch it.
     */
    val writeQueue: Queue<BLERequest> =  LinkedList()
    /**
     * Reconnect attempts in the current failure sequence, either 0 or 1. Connection failures and
     * discovery failures share this counter.
     */
    private var count = 0

    /**
     * Usable bytes per notification: the negotiated MTU minus the 3-byte ATT header. It stays 0
     * until onMtuChanged runs.
     */
    private var mtuSize = 0

    private val CY_RX_SERVICE_UUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")
    private val CY_RX_CHAR_UUID    = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
    /**
     * This is the same UUID string as CY_RX_CHAR_UUID, so sending and receiving resolve to one
     * characteristic.
     */
    private val CY_TX_CHAR_UUID    = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
    /**
     * Set by initialiseService. Once found it is kept, so later lookups return straight away.
     */
    private var rxService: BluetoothGattService? = null
    private val mBinder: LocalBinder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "onBind() called")
        Logger.d(TAG, "Binding Service")
        return mBinder
    }

    /**
     * Every unbind runs close(), which clears the queue and releases the shared GATT.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.d(TAG, "onUnbind() called")
        Log.d(TAG, "Calling BLEService close()")
        Logger.d(TAG,"BLE Service unbinded")
        close()
        return super.onUnbind(intent)
    }

    /**
     * Any message posted here shows a toast on the main looper. The failure paths in the GATT
     * callback post to it so the toast can be shown from the callback's thread.
     */
    private val mHandler:Handler = Handler(Looper.getMainLooper(), Handler.Callback {
        Log.d(TAG, "Try connecting again !!")
        Toast.makeText(applicationContext,"Try connecting again !!",Toast.LENGTH_LONG).show()
        true
    })

    // BLUETOOTH GATT Callback
    var reqClass = ""
    /**
     * responseOrder counts the chunks received for the current reply and maxResponse is the number
     * expected. Between replies both are 1, which sends the next notification to the first-chunk
     * branch.
     */
    private var responseOrder:Int = 1
    private var maxResponse:Int = 1
    /**
     * Receives every GATT event for the link opened by connect() and turns the results into
     * broadcasts or queue progress.
     */
    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.d(TAG, "onConnectionStateChange() Called")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {

                        Log.d(TAG, "Broadcasting ACTION_GATT_CONNECTED")
                        Logger.d(TAG, "Broadcasting ACTION_GATT_CONNECTED")
                        broadcastUpdate("com.renbevik.bluetooth.le.ACTION_GATT_CONNECTED")
                        // A successful connection ends any retry sequence.
                        count = 0
                    }
                    BluetoothProfile.STATE_DISCONNECTED->{

                        Logger.d(TAG, "Broadcasting ACTION_GATT_DISCONNECTED")
                        Log.d(TAG, "Broadcasting ACTION_GATT_DISCONNECTED")
                        broadcastUpdate("com.renbevik.bluetooth.le.ACTION_GATT_DISCONNECTED")
                    }
                }
            }
            else
            {
                // A non-success status means the operation failed. What happens next depends on
                // the state the link reports.
                Log.d(TAG, "Connection Operation failed: "+status)
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // A failure while connected or connecting only asks for a disconnect. The
                        // GATT is left open here.
                        disconnect()
                    }
                    BluetoothProfile.STATE_CONNECTING -> {
                        disconnect()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.d(TAG,"Connection Failed")
                        // With count at 1 one reconnect has already been tried. Trace: first
                        // failure gives count 0 to 1 and a reconnect; a second failure lands here,
                        // broadcasts the disconnect, shows the toast and resets count to 0.
                        if (count == 1)
                        {
                            Log.d(TAG, "After 2 unsuccessful connection attempts, closing connection.")
                            Logger.d(TAG, "After 2 unsuccessful connection attempts, closing connection.")
                            broadcastUpdate("com.renbevik.bluetooth.le.ACTION_GATT_DISCONNECTED")
                            mHandler.obtainMessage().sendToTarget()
                            count = 0
                        } else {
                            // When mConnectState holds true, the link had been reported up, so the
                            // drop is broadcast instead of retried. The !! throws if it holds
                            // null.
                            if(!mConnectState.value!!)
                            {
                                Log.d(TAG, "Calling BluetoothGATT close()")
                                Logger.d(TAG, "Calling BluetoothGATT close()")
                                (applicationContext as MainApplication).mBluetoothGatt!!.close()
                                (applicationContext as MainApplication).mBluetoothGatt = null
                                // The old GATT is closed and nulled before connect() stores a new
                                // one, so only one GATT object is live.
                                count++
                                Logger.d(TAG, "Connection: Again trying to connect: attempt"+count)
                                Log.d(TAG, "Again trying to connect: attempt"+count)
                                connect()
                            }
                                else
                            {
                                Log.d(TAG,"Connection broke after connected.")
                                Logger.d(TAG, "Connection broke after connected")
                                broadcastUpdate("com.renbevik.bluetooth.le.ACTION_GATT_DISCONNECTED")
                                mHandler.obtainMessage().sendToTarget()
                                count = 0
                            }
                        }
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.i(TAG, "onServicesDiscovered")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // ACTION_GATT_SERVICES_DISCOVERED is not sent here. It is sent from onMtuChanged,
                // so receivers only get it once mtuSize is known.
                gatt.requestMtu(500)
                Log.d(TAG, "onServicesDiscovered() Called")
            }
            else
            {
                Log.d(TAG,"Service Discovered failed")
                // Uses the same count as connection failures, so one reconnect from either path
                // uses up the single retry.
                if (count==1)
                {
                    Logger.d(TAG, "Service Discovery: After 2 unsuccessful connection attempts, closing connection.")
                    Log.d(TAG, "After 2 unsuccessful connection attempts, closing connection.")
                    // This path disconnects but does not close, unlike the retry branch below.
                    disconnect()
                    mHandler.obtainMessage().sendToTarget()
                    count = 0
                }
                else
                {
                    Log.d(TAG, "Calling BluetoothGATT close()")
                    (applicationContext as MainApplication).mBluetoothGatt!!.close()
                    (applicationContext as MainApplication).mBluetoothGatt = null
                    count++
                    Logger.d(TAG, "Service Discovery: Again trying to connect: attempt"+count)
                    Log.d(TAG, "Again trying to connect: attempt"+count)
                    connect()
                }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Log.d(TAG, "onCharacteristicRead() Called")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Needs initialiseCharacteristic to have set mReceiveChar first, or the !! throws.
                if (mReceiveChar!!.uuid == characteristic.uuid) {
                    val intent = Intent("com.renbevik.bluetooth.le.ACTION_DATA_AVAILABLE")
                    Log.d(TAG, "Calling sendBroadcast() with ACTION_DATA_AVAILABLE")
                    // Read results carry only the "data" extra, without the requestAdd and
                    // requestClass extras that broadcastData adds.
                    intent.putExtra("data", characteristic.value)
                    sendBroadcast(intent)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            // Example: a granted MTU of 500 gives 497 bytes per chunk, and the default 23 gives
            // 20. The value is stored whatever the status is.
            mtuSize = mtu - 3
            Log.i(TAG,"MTU:=>>$mtuSize")
            super.onMtuChanged(gatt, mtu, status)
            Log.d(TAG, "Broadcasting ACTION_GATT_SERVICES_DISCOVERED")
            // Sent whatever the status is, so discovery always ends in this broadcast once an MTU
            // callback arrives.
            broadcastUpdate("com.renbevik.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic)
        {
            Log.d(TAG, "onCharacteristicChanged() Called")
            // Reads the address of the request now in flight. A notification before any send would
            // hit the uninitialized lateinit field.
            val reqAddHeader: Byte = (mRequestAddress[0])
            val reqAddFooter: Byte = (mRequestAddress[1])
            Log.d(TAG,"Data for requestAddress: "+reqAddHeader+" "+reqAddFooter)
            Logger.d("BLEDeviceService", "Data for requestAddress:\u00A0${reqAddHeader}\u00A0${reqAddFooter}")
            // A response may arrive split over several notifications; they are collected until maxResponse is reached
            if (reqClass == "QIPRequest")
            {
                // The counters differ only while a multi-chunk reply is in progress, so this
                // notification is a continuation chunk.
                if (responseOrder != maxResponse) {
                    // Chunks are joined in the order they arrive, and nothing checks their length.
                    data += characteristic.value
                    responseOrder += 1

                    if (responseOrder == maxResponse) {
                        Log.d(TAG, "Calling broadcastData() with ACTION_DATA_AVAILABLE")
                        broadcastData(data,mRequestAddress,reqClass)
                        Logger.d("BLEDeviceService", "Sending response received for ${mRequestAddress[0]} ${mRequestAddress[1]} for QIP(Multiple) = ${Arrays.toString(data)}.")
                        // Resetting retryCount and calling isFree, which cancels the timeout, must
                        // come before writeNextValueFromQueue; otherwise the still-busy flag would
                        // block the next send.
                        retryCount = 0
                        Log.d(TAG, "Setting bluetoothIsWriting = isFree")
                        bluetoothIsWriting.isFree()
                        Log.d(TAG, "Calling writeNextValueFromQueue()")
                        writeNextValueFromQueue()
                        // Back to 1 and 1, so the next notification is treated as the first chunk
                        // of a new reply.
                        responseOrder = 1
                        maxResponse = 1
                    }
                } else {
                    // First chunk of a QIP reply. A fixed total of 50 bytes is assumed whatever
                    // the chunk says.
                    data = characteristic.value
                    // Example: mtuSize 20 gives ceil(50 / 20) = 3 chunks, and 497 gives 1. With 3,
                    // responseOrder stays 1 and the next two notifications finish the reply.
                    maxResponse = kotlin.math.ceil(50.0 / mtuSize).toInt()
                    // A single-chunk reply is delivered at once. Otherwise the code waits for more
                    // chunks with responseOrder 1 and maxResponse above it.
                    if (maxResponse == 1) {
                        Log.d(TAG, "Calling broadcastData() with ACTION_DATA_AVAILABLE")
                        broadcastData(data,mRequestAddress,reqClass)
                        Logger.d("BLEDeviceService", "Sending response received for ${mRequestAddress[0]} ${mRequestAddress[1]} for QIP(Single) = ${Arrays.toString(data)}.")
                        retryCount = 0
                        Log.d(TAG, "Setting bluetoothIsWriting = isFree")
                        bluetoothIsWriting.isFree()
                        Log.d(TAG, "Calling writeNextValueFromQueue()")
                        writeNextValueFromQueue()
                    }
                }
            }
            else
            {
                // Non-QIP replies follow the same chunk counting, but the expected count comes
                // from the reply header.
                if (responseOrder != maxResponse) {
                    data+=characteristic.value
                    responseOrder+=1
                    if (responseOrder == maxResponse) {
                        Log.d(TAG, "Calling broadcastData() with ACTION_DATA_AVAILABLE")
                        broadcastData(data,mRequestAddress,reqClass)
                        Logger.d("BLEDeviceService", "Sending response received for ${mRequestAddress[0]} ${mRequestAddress[1]} for UI(Multiple) = ${Arrays.toString(data)}.")
                        retryCount = 0
                        Log.d(TAG, "Setting bluetoothIsWriting = isFree")
                        bluetoothIsWriting.isFree()
                        Log.d(TAG, "Calling writeNextValueFromQueue()")
                        writeNextValueFromQueue()
                        responseOrder = 1
                        maxResponse = 1
                    }
                }
                else
                {
                    data = characteristic.value
                    // Byte 2 holds the payload length; 5 extra bytes of framing are added
                    if(characteristic.value[1]!=6.toByte())
                        // Example: a length byte of 100 with mtuSize 20 gives (100 + 5) / 20 =
                        // 5.25, rounded up to 6 chunks. The and 0xFF reads the byte unsigned, so
                        // -56 counts as 200.
                        maxResponse=kotlin.math.ceil(((characteristic.value[2].toInt() and 0xFF)+5.0)/mtuSize).toInt()
                    // This also needs a chunk of at least 3 bytes, because bytes 1 and 2 are read
                    // above.
                    if (maxResponse == 1)
                    {
                        Log.d(TAG, "Calling broadcastData() with ACTION_DATA_AVAILABLE")
                        broadcastData(data,mRequestAddress,reqClass)
                        Logger.d("BLEDeviceService", "Sending response received for ${mRequestAddress[0]} ${mRequestAddress[1]} for UI(Single) = ${Arrays.toString(data)}.")
                        retryCount = 0
                        Log.d(TAG, "Setting bluetoothIsWriting = isFree")
                        bluetoothIsWriting.isFree()
                        Log.d(TAG, "Calling writeNextValueFromQueue()")
                        writeNextValueFromQueue()
                    }
                }
            }
        }

        // Only logs. A request is completed by its notification or by the timer, never by this
        // write callback.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            Log.d(TAG, "onCharacteristicWrite() Called")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val uuidString = characteristic.uuid
                // compareTo returning 0 means the UUIDs are equal. mSendChar must be set, or the
                // !! throws.
                if (uuidString.compareTo(mSendChar!!.uuid) == 0) {
                    val xx = characteristic.value
                    if (xx == null) {
                        Log.d(TAG,"characteristic.value = null")
                    } else {
                        val reqAddHeader = (mRequestAddress[0])
                        val reqAddFooter = (mRequestAddress[1])
                        Log.d(TAG, "mRequestAddress: $reqAddHeader $reqAddFooter")
                    }
                }
            }
        }

        // RSSI results are only logged.
        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, String.format("BluetoothGat ReadRssi[%d]", rssi));
            }
        }
    }

    /**
     * Hands bound clients in the same process a direct reference to this service instance.
     */
    inner class LocalBinder : Binder() {
        internal val service: BLEDeviceService
            get() = this@BLEDeviceService
    }

    /**
     * Always returns true. It opens a direct (autoConnect false) LE connection routed to
     * mGattCallback and stores the new GATT in MainApplication, replacing any reference there
     * without closing it; the retry paths close the old one first.
     */
    fun connect():Boolean{
        Log.d(TAG, "BLEService connect() Called")
        Logger.d(TAG, "Calling BluetoothGATT connectGATT()")
        Log.d(TAG, "Calling BluetoothGATT connectGatt()")
        (applicationContext as MainApplication).mBluetoothGatt = (applicationContext as MainApplication).bleDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
        return true
    }

    /**
     * Does nothing when no GATT exists. The result arrives later in onServicesDiscovered.
     */
    fun discoverServices(){
        Log.d(TAG, "discoverServices() called")
        if ((applicationContext as MainApplication).mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized")
            return
        }
        Logger.d(TAG, "Calling BluetoothGATT discoverServices()")
        Log.d(TAG, "Calling BluetoothGATT discoverServices()")
        (applicationContext as MainApplication).mBluetoothGatt!!.discoverServices()
    }

    /**
     * Locks the service instance, the same monitor writeNextValueFromQueue uses, so adding to the
     * queue and starting a send do not interleave.
     */
    @Synchronized
    fun writeRXCharacteristic(byteVal: ByteArray, requestClass:String) {
        Log.d(TAG, "writeRXCharacteristic() Called")
        // Requests are dropped silently until initialiseCharacteristic has found the service and
        // the send characteristic.
        if (rxService == null) {
            Log.d(TAG, "Rx service not found! in Rx")
            return
        }
        if (mSendChar == null) {
            Log.d(TAG, "Rx charateristic not found!")
            return
        }
        // A request with byte 1 = 3 and bytes 4 and 5 = 255 is not queued. It removes every queued
        // request of the same class and starts no send; a request already in flight is not
        // touched. byteVal needs at least 6 bytes.
        if(byteVal[4]==255.toByte() && byteVal[5]==255.toByte() && byteVal[1]==3.toByte())
        {
            Log.d(TAG, "New Request: Clearing writeQueue: ${byteVal[2]} ${byteVal[3]}")
            // Matches are collected first and removed afterwards, because removing from a
            // LinkedList while forEach walks it throws ConcurrentModificationException.
            val temp:MutableList<BLERequest> = ArrayList()
            writeQueue.forEach {
                if (it.keyData.equals(requestClass))
                    temp.add(it)
            }
            writeQueue.removeAll(temp)
        }
        else
        {
            Log.d(TAG, "Adding value to writeQueue: ${byteVal[2]} ${byteVal[3]}")
            // A request with the same class and the same bytes is already queued, so it is not
            // added twice. It is still sent only once.
            val data = writeQueue.find { it.keyData.equals(requestClass) && it.byteArrayData.contentEquals(byteVal) }
            if (data == null)
            {
                val request = BLERequest()
                request.keyData = requestClass
                request.byteArrayData = byteVal
                writeQueue.add(request)
            }
            // While a request is in flight nothing is sent here. The completion, timeout or
            // failure path calls writeNextValueFromQueue, which picks up the new entry.
            if (!this.bluetoothIsWriting.isWritingStatus)
            {
                Log.d(TAG, "Calling writeNextValueFromQueue()")
                retryCount = 0
                writeNextValueFromQueue()
            }
        }
    }
    /**
     * The single busy flag plus the timeout timer that make sends go one at a time.
     */
    val bluetoothIsWriting = BluetoothStatus()
    /**
     * Resends of the current request so far. It is reset on any delivered or skipped reply and
     * when an idle queue is kicked.
     */
    var retryCount = 0
    inner class BluetoothStatus() {
        private var isWriting: Boolean = false
            get() = field
            set(value) {
                field = value
            }
        /**
         * Builds the one timer that stands for a missing reply. Its onFinish either requeues the
         * request or gives up with an empty reply.
         */
        @Synchronized
        private fun reverseTimer(): CountDownTimer {
            Log.d(TAG, "reverseTimer() Called")
            // Fires onFinish 1000 ms after start(). onTick does nothing, so the 100 ms interval
            // has no effect.
            return object : CountDownTimer(1000, 100) {
                override fun onFinish() {
                    // Requests to these addresses are resent up to 3 times before giving up
                    if (mRequestAddress.contentEquals(byteArrayOf(33,16)) || mRequestAddress.contentEquals(byteArrayOf(33,64)) || mRequestAddress.contentEquals(byteArrayOf(33,65)))
                    {
                        // For these three addresses, retryCount 0, 1 and 2 each resend, and at 3
                        // the code falls through to the empty reply, so there are at most four
                        // sends in all. The resend goes to the tail, behind requests queued
                        // meanwhile.
                        if(retryCount<3){
                            synchronized(this) {
                                val request = BLERequest()
                                request.keyData = reqClass
                                request.byteArrayData = mSendChar?.value!!
                                writeQueue.add(request)

                                bluetoothIsWriting.isFree()
                                writeNextValueFromQueue()
                                retryCount++
                                return
                            }
                        }
                    }
                    // The request is given up. Receivers get ACTION_DATA_AVAILABLE with empty data
                    // for its address, and the queue moves on.
                    synchronized(this) {
                        data = byteArrayOf()
                        Log.d(TAG, "Calling broadcastData() with ACTION_DATA_AVAILABLE for skipping")
                        broadcastData(data,mRequestAddress,reqClass)
                        Logger.d("BLEDeviceService", "Sending empty response for ${mRequestAddress[0]} ${mRequestAddress[1]} as no response received.")
                        retryCount = 0
                        Log.d(TAG, "Setting bluetoothIsWriting = isFree")
                        this@BLEDeviceService.bluetoothIsWriting.isFree()
                        Log.d(TAG, "Calling writeNextValueFromQueue()")
                        writeNextValueFromQueue()
                        return
                    }
                }
                override fun onTick(millisUntilFinished: Long) {}
            }
        }
        /**
         * Created once and reused; start() and cancel() always act on this same timer.
         */
        private val clock: CountDownTimer = reverseTimer()
        /**
         * Called just before a write so no other send starts until isFree.
         */
        fun isBusy(){
            synchronized(this){
                Log.d(TAG, "Setting isWriting = True")
                synchronized(this){
                    isWriting = true
                }
            }
        }
        fun startClock(){
            clock.start()
        }
        /**
         * Cancelling the timer here stops a timeout from firing for a request that has already
         * finished.
         */
        fun isFree(){
            synchronized(this){
                Log.d(TAG, "Setting isWriting = False")
                clock.cancel()
                synchronized(this){
                    isWriting = false
                }
            }
        }
        /**
         * Read under the BluetoothStatus lock, the same one isBusy and isFree take.
         */
        @get:Synchronized
        val isWritingStatus: Boolean
            get() {
                return isWriting
            }
    }
    /**
     * Sends the head of the queue only when no request is in flight. It is called after every
     * completion, timeout, failure and enqueue, which keeps the queue moving.
     */
    internal fun writeNextValueFromQueue(){
        synchronized<Unit>(this)
        {
            Log.d(TAG, "writeNextValueFromQueue() Called")
            if(this.bluetoothIsWriting.isWritingStatus)
            {
                Log.d(TAG, "bluetoothIsWriting = isBusy")
            }
            else
            {
                if(writeQueue.size == 0)
                {
                    Log.d(TAG, "writeQueue.size == 0")
                }
                else
                {
                    try {
                        // Without a send characteristic or a GATT, the queue keeps its entries and
                        // the channel stays free.
                        if (mSendChar != null && (applicationContext as MainApplication).mBluetoothGatt != null)
                        {
                            Log.d(TAG, "Setting bluetoothIsWriting = isBusy")
                            this@BLEDeviceService.bluetoothIsWriting.isBusy()
                            // The channel is marked busy before the poll, so a second caller sees
                            // it busy even before the write is issued.
                            val request = writeQueue.poll()
                            mSendChar?.value = request?.byteArrayData
                            // reqClass and mRequestAddress record the request now in flight. Reply
                            // parsing, retries and broadcasts read them until the next send.
                            reqClass = request?.keyData!!
                            Log.d(TAG, "Calling BluetoothGATT writeCharacteristic()")
                            Log.d(TAG,"Sending Characteristic: ${mSendChar!!.value[2]} ${mSendChar!!.value[3]}")
                            // Requests need at least 4 bytes. Bytes 2 and 3 are the address that
                            // labels the reply.
                            mRequestAddress = byteArrayOf(mSendChar!!.value[2],mSendChar!!.value[3])
                            Logger.d("BLEDeviceService", "Sending Characteristic:\u00A0${mSendChar!!.value[2]} ${mSendChar!!.value[3]}")
                            // Returns false when the stack does not start the write. In that case
                            // no callback or notification will follow for it.
                            val status = (applicationContext as MainApplication).mBluetoothGatt!!.writeCharacteristic(mSendChar)
                            Logger.d("BLEDeviceService", "writeCharacteristic() executed")
                            // The timer starts even when the write failed. The failure branch
                            // below calls isFree, which cancels it.
                            this@BLEDeviceService.bluetoothIsWriting.startClock()
                            Logger.d("BLEDeviceService", "clock started")
                            Logger.d("BLEDeviceService", "Request for ${mSendChar!!.value[2]} ${mSendChar!!.value[3]}: Sent Status = $status.")
                            Log.d(TAG, "Bool Value for: ${mSendChar!!.value[2]} ${mSendChar!!.value[3]} = $status")
                            // Handles a failed write at once, the same way the timer handles a
                            // timeout: requeue it for the three retried addresses, or else
                            // broadcast an empty reply.
                            if(status==false)
                            {
                                if(mRequestAddress.contentEquals(byteArrayOf(33,16)) || mRequestAddress.contentEquals(byteArrayOf(33,64)) || mRequestAddress.contentEquals(byteArrayOf(33,65)))
                                {
                                    if(retryCount<3){
                                        synchronized(this) {
                                            val request = BLERequest()
                                            request.keyData = reqClass
                                            request.byteArrayData = mSendChar?.value!!
                                            writeQueue.add(request)
                                            bluetoothIsWriting.isFree()
                                            writeNextValueFromQueue()
                                            retryCount++
                                            return
                                        }
                                    }
                                }
                                synchronized(this) {
                                    data = byteArrayOf()
                                    Log.d(TAG, "Calling broadcastData() with ACTION_DATA_AVAILABLE for skipping")
                                    broadcastData(data,mRequestAddress,reqClass)
                                    Logger.d("BLEDeviceService", "Sending empty response for ${mRequestAddress[0]} ${mRequestAddress[1]} as request failed.")
                                    retryCount = 0
                                    Log.d(TAG, "Setting bluetoothIsWriting = isFree")
                                    bluetoothIsWriting.isFree()
                                    Log.d(TAG, "Calling writeNextValueFromQueue()")
                                    writeNextValueFromQueue()
                                    return
                                }
                            }
                        } else {
                            Log.d(TAG, "mSendChar = null or mBluetoothGatt = null")
                        }
                    } catch (ex: InterruptedException) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Returns false when the GATT or the service is missing, leaving both characteristics
     * unchanged.
     */
    fun initialiseCharacteristic(): Boolean {
        Log.d(TAG, "initialiseCharacteristic() Called")
        Log.d(TAG, "Calling initialiseService()")
        if (initialiseService()) {
            // Both lookups use the same UUID, so mSendChar and mReceiveChar end up as one
            // characteristic.
            mSendChar = rxService?.getCharacteristic(CY_RX_CHAR_UUID)
            mReceiveChar = rxService?.getCharacteristic(CY_TX_CHAR_UUID)
            return true
        }
        else {
            Log.d(TAG, "RxService is null")
            return false
        }
    }

    /**
     * Blocks its calling thread while it polls the discovered services: at most 201 passes with a
     * 50 ms sleep each, about 10 seconds, before it gives up.
     */
    private fun initialiseService():Boolean{
        Log.d(TAG, "initialiseService() Called")
        if ((applicationContext as MainApplication).mBluetoothGatt == null) {
            Log.d(TAG, "mBluetoothGatt = null")
            return false
        }
        var cnt = 0
        while ((rxService == null) && cnt <= 200) {
            val mGattServices = (applicationContext as MainApplication).mBluetoothGatt!!.services
            for (gattService in mGattServices) {
                if(gattService.uuid ==CY_RX_SERVICE_UUID){
                    Log.d(TAG, "Setting RxService")
                    rxService = gattService
                }
            }
            // The sleep also runs on the pass that finds the service, so even a success takes at
            // least 50 ms.
            Thread.sleep(50)
            cnt++
        }
        if (rxService == null) {
            Log.d(TAG, "Rx service not found!")
            return false
        }
        return true
    }

    /**
     * Needs mReceiveChar from initialiseCharacteristic. Turning on notifications locally is not
     * enough for BLE; the descriptor write is what asks the peripheral to send them.
     */
    fun enableTXNotification() {
        Log.d(TAG, "enableTXNotification() Called")
        (applicationContext as MainApplication).mBluetoothGatt?.setCharacteristicNotification(mReceiveChar, true)
        // The first descriptor is taken to be the notification-configuration descriptor.
        val descriptor = mReceiveChar!!.descriptors[0]
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        Log.d(TAG, "Calling mBluetoothGatt.writeDescriptor()")
        (applicationContext as MainApplication).mBluetoothGatt?.writeDescriptor(descriptor)    }

    /**
     * Only starts a disconnect. The GATT stays in MainApplication until close() or a retry path
     * closes it.
     */
    fun disconnect() {
        Log.d(TAG, "BLEService disconnect() called")
        if ((applicationContext as MainApplication).mBluetoothGatt == null) {
            Log.d(TAG, "Adapter or GATT is null")
            return
        }
        Log.d(TAG, "Calling BluetoothGATT disconnect()")
        Logger.d(TAG, "mBluetoothGatt.disconnect() called")
        (applicationContext as MainApplication).mBluetoothGatt!!.disconnect()
    }

    /**
     * Clears pending requests and the busy state even when no GATT exists, so a later session
     * starts with an empty, free queue.
     */
    fun close() {
        writeQueue.clear()
        reqClass = ""
        Log.d(TAG, "Setting bluetoothIsWriting = isFree")
        bluetoothIsWriting.isFree()
        Log.d(TAG, "BLEService close() called")
        if ((applicationContext as MainApplication).mBluetoothGatt == null) {
            return
        }
        Log.d(TAG, "Calling BluetoothGATT close()")
        Logger.d(TAG, "mBluetoothGatt.close() called")
        (applicationContext as MainApplication).mBluetoothGatt!!.close()
        (applicationContext as MainApplication).mBluetoothGatt = null
    }

    /**
     * Each status broadcast carries the MainApplication device as BluetoothDevice.EXTRA_DEVICE.
     */
    private fun broadcastUpdate(action: String) {
        Log.d(TAG, "broadcastUpdate() -> sendBroadcast() called")
        sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, (applicationContext as MainApplication).bleDevice))
    }

    /**
     * Each reply broadcast carries the reply bytes, the two-byte request address and the request
     * class. The bytes may be empty when the request was skipped.
     */
    internal fun broadcastData(byteArray: ByteArray, requestAddress: ByteArray,requestClass: String) {
        Log.d(TAG, "broadcastData() -> sendBroadcast() called")
        val intent = Intent("com.renbevik.bluetooth.le.ACTION_DATA_AVAILABLE")
        intent.putExtra("data", byteArray)
        intent.putExtra("requestAdd", requestAddress)
        intent.putExtra("requestClass",requestClass)
        sendBroadcast(intent)
    }
}

/*
 * Drives a Bluetooth LE link to one device: initialize creates the singleton, registerApplication
 * picks the application index, then a scan, a connect and GATT service discovery lead to reads of
 * the firmware and two flag characteristics. Once those reads are done, initializeIfReady builds a
 * DeviceSession and initialConnection marks the link connected. Outgoing commands are cut into
 * frames, queued and written one at a time. Inside a batch, a write confirmation releases the next
 * frame; after the end of a batch, the next complete reply from the receive characteristic does.
 * onMessageReceived parses replies and routes them by application index to handlers for messages,
 * activation, credit, logs and settings, which keep their state in SharedPreferences keyed by
 * device id and application index. The GATT connection, discovery, read, write and change
 * callbacks repost their work onto a main-looper handler, and most listener callbacks are posted
 * there too.
 */
package uk.vallaren.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.vallaren.connect.device.DeviceInfo;
import uk.vallaren.connect.device.DeviceSession;
import uk.vallaren.connect.listener.ActivationListener;
import uk.vallaren.connect.listener.ConnectionListener;
import uk.vallaren.connect.listener.FileListener;
import uk.vallaren.connect.listener.LogListener;
import uk.vallaren.connect.listener.MessageListener;
import uk.vallaren.connect.listener.MessageListener2;
import uk.vallaren.connect.listener.SettingsListener;
import uk.vallaren.connect.type.ActivationDesistStatus;
import uk.vallaren.connect.type.ActivationError;
import uk.vallaren.connect.type.ActivationState;
import uk.vallaren.connect.type.CommandActionRequestType;
import uk.vallaren.connect.type.CommandType;
import uk.vallaren.connect.type.ConnectionState;
import uk.vallaren.connect.type.DeviceError;
import uk.vallaren.connect.type.LockState;
import uk.vallaren.connect.type.LogFileError;
import uk.vallaren.connect.type.MessageStatus;

import unnamed.ActionRequestCommand;
import unnamed.ActivationCommand;
import unnamed.ByteFormat;
import unnamed.CapabilityChecker;
import unnamed.CommandBatch;
import unnamed.DeleteMessageCommand;
import unnamed.DeviceCapabilityType;
import unnamed.DeviceSessionFactory;
import unnamed.Encodings;
import unnamed.FrameAssembler;
import unnamed.FrameQueue;
import unnamed.GattQueue;
import unnamed.GetParameterCommand;
import unnamed.ListFactory;
import unnamed.PositionDecoder;
import unnamed.QueuedFrame;
import unnamed.RequestCallbacks;
import unnamed.StatusUpdateCommand;
import unnamed.WebRequests;
import unnamed.Strings;

/**
 * Manages the BLE link to a device: discovery, connection, command framing and activation state.
 */
public class R7DeviceManager {

    /**
     * Outgoing frames are written only to the write characteristic, in sendNextFrame. Reply chunks
     * arrive on the receive characteristic, which onServicesDiscovered subscribes to with
     * indications so that frameAssembler can rebuild whole frames.
     */
    private static final UUID uuidWriteChar = UUID.fromString("cf17c69c-9d80-4ffb-8fa3-f81a83170cef");
    private static final UUID uuidReceiveChar = UUID.fromString("d0701859-7e41-47b1-af19-fb305f98ab51");

    /**
     * Alert notifications carry one unsigned byte that is passed to onAlert. Outbox indications
     * carry a 5-byte sender id, a 1-byte application index and a 2-byte submit id, which drive the
     * message status handling in handleCharacteristicData.
     */
    private static final UUID uuidAlertChar = UUID.fromString("4de3e821-2f25-4da0-b696-d06f81f46a52");
    private static final UUID uuidOutboxChar = UUID.fromString("a7a6f930-1ad0-4a68-9d85-1228fc3e5c19");
    /**
     * Built on the Bluetooth base UUID. Its value is read as the firmware string, must be
     * non-empty for the connection to go on, and is passed to DeviceSessionFactory with null bytes
     * removed.
     */
    private static final UUID uuidFirmwareChar = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * Read once initialization starts. A value that is empty after non-printable characters are
     * stripped leaves imei null.
     */
    private static final UUID uuidImeiChar = UUID.fromString("b266cf58-8aa9-4491-a3e6-4876b4ee6efc");

    /**
     * These three are not subscribed to. handleNotification reads them when notifyChar reports the
     * matching code pair, and the read result then goes through handleCharacteristicData.
     */
    private static final UUID uuidLockStateChar = UUID.fromString("049e8f08-78a3-443a-9517-58dab1ce721d");
    private static final UUID uuidLocationChar = UUID.fromString("d6f3af9a-cea4-4220-a7ee-8eced1534af3");
    private static final UUID uuidBatteryChar = UUID.fromString("8c0a3f8b-fccb-482a-8406-e6ad57b324f4");
    /**
     * The only characteristic sent to handleNotification instead of handleCharacteristicData. Each
     * change carries a 2-byte code that chooses what to read next.
     */
    private static final UUID uuidNotifyChar = UUID.fromString("a84c417a-3380-4a4b-a885-f926a647bb3c");
    /**
     * The GPS and Iridium UUIDs are not matched in onServicesDiscovered. They are used only as
     * targets of readCharacteristic from handleNotification, which looks them up among
     * discoveredCharacteristics.
     */
    private static final UUID uuidGpsChar = UUID.fromString("9c6edb37-11e7-4055-9fc7-ee27d10d6848");
    private static final UUID uuidIridiumChar = UUID.fromString("0063046d-51f7-4c5b-be3a-37fce82a5500");
    /**
     * Matched in onServicesDiscovered and read with every battery request. It is also read through
     * readCharacteristic when its own notification codes arrive.
     */
    private static final UUID uuidGprsNotifyChar = UUID.fromString("811ce202-883e-4aea-af13-420353c05f7e");

    /**
     * In onServicesDiscovered, the characteristic with uuidMailboxChar is stored in gpsChar and
     * the one with uuidMailboxReadyChar in mailboxChar. Both are read at once, and each of those
     * reads must complete before initializeIfReady lets the connection finish.
     */
    private static final UUID uuidMailboxChar = UUID.fromString("c7de1b97-882d-4c52-9a79-8f87bd9a9a4f");
    private static final UUID uuidMailboxReadyChar = UUID.fromString("0e1cc964-da87-4ba7-9490-05045b1d06ab");

    /**
     * Built on the Bluetooth base UUID. It is read after battery updates on devices with the
     * friendly-name capability, and a changed value is reported through onNameChanged.
     */
    private static final UUID uuidNameChar = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * Read once on connection. Bit 0 of its first byte is what hasPendingFlag reports.
     */
    private static final UUID uuidProfileChar = UUID.fromString("3022c979-a94b-47c6-ad0d-ac1daa39114d");

    /**
     * registerApplication matches a key against this table, ignoring case, and uses the key's
     * position as hardwareIndex. That index also appears in every preference key and in outgoing
     * commands, so the entries must keep their order: inserting or removing one shifts every later
     * index and orphans stored activations.
     */
    private static final String[] hardwareHashes = new String[]{"2f55d7cf4c8eef2582fd367bcc753cbc", "d3a8dc4b3dd6c9600044307bbf504ca4", "5e532e6935b8775aed80020ac6670c8a", "f9b610cf5baecd95b5d385932b84b8c0", "abe76ebc6011a5c24b912d0184a66b1c", "00a897308194b061f04d5c6fb9c677b1", "aab2d012ad1f197d609cce875dc26235", "e0e7178179f3e655031e923952f7f82b", "429e0259ee1b5e9393782dc8600ffd97", "61b135be0290584db143d108fdae7d6e", "8c588ada3fbc14bd21f24393c226e127", "fdd808d6741149c87a26ab847831f2b9", "2846831230e3059a35bddf92ce6c5191", "4bde45cf1150027a9ac0e949619df32a", "067ecc9533a0f8a8bbce5eb209efa790", "a5955b8da61acaa7c74126900fb90d2e", "98cacd7f347448ce8251ea4b71f4a85c", "0941f6d9ed74ecab83ea367204a22c8e", "bd9a2d750e598b7cd5a9e375281e03bd", "a924f83982a03a602f942e09665b130d", "8705e62a2e1cac9019be882fa020556b", "08e887770d9e974c16b39aa884262332", "b4444d48aa7c5a5ece3ce067c71feabc", "bf8a640e920b712bd902bb0b4671696f", "af088932a6ac9b6f591e7facdc927200", "7c5af63330bc0b6ea8a64d39974ccbe2", "efcdc476bb944e35de5e56b9d5607555", "88c6fd7cd4e2ee14fb4edbab6a24f030", "34430121e5f54ef7c2ea64830e2f993c", "498625844e8e3338182f2a9519f97247", "d8f51a79b8bfe06152889734c82b9763", "077cdadda7262565f4b3cf15588fc7bc", "9c9957c2c4008bead53d519560365943", "cbae10ee4d86090654a20bf163e90c1e", "abc241053530273f06ac1c8127f6075d", "f6333f53192a6243c04ce231e2ebb327", "5e01d4f5adaa621dda7f850b5f482e06", "0eceb2b15fb2694a982faa9374132177", "5e558c8bb298e634c759ccf8e7e48bf1", "fc693c09a16faab7806e64249b419e65", "122af895eb502e35661b5458c3f37ab2", "1c778d91ef0418b0d6d9f9b86fa2dad6", "429b71bf692ff2086bca3c99982dd78f", "1f1ba0df70254f2e9ccc3bc7ba88c836", "007b7154cc2ec1f69464d5ce4959d0a2", "bc922ae18cd7c573b1a5f83e1a2fbce3", "a4fafb274d4da599f36b2f42d23ca33e", "32e7577c094da4615fce453646d6a403", "a239dc94471980d660de196dd0fdccea", "00bb1bc07bcde6dc7f5b046643323ac7", "7ff3a3bc1d4b2baa333910ebccf26868", "19b1556afc2a38e80bb395d676c7e7e5", "5c7338074dc758a9bdb446ea64337904", "bbc615b279a5d0b50d09184b67548530", "d253593d60c19a516ff87f04ac112b8c", "f82786a2b7a85e9da75602ef43895491", "fcbd8d6df2e5ee8512b0fd98a02305bc", "908c0b4f8e6e721f18d2af994431aec5", "d630f0cf10f1da782fcc420793f255ec", "5dcf999f5552ba50ebab82427196f856", "5aed05eac94c9b7d695e54d5069a2450", "3ab6120bcf746a0a599053c32afc2ffd", "74a42e34a3559a6c43a3615229227d5a", "8dafcd8fe99e184aaae814eb17939f73", "9cc2e7af05b9ddc69065e631fbe9392e", "714e337be3e9d80bf6f1664a8ffda010", "8c6aa6c5cef87be4e22bcc8223fd1db9", "719f9949bc657f7df8adedb96dbe869a", "35a0dbb47f6fddb9c84bea07ae028d36", "a752e6d1a9f5aa8d500f2614769ff841", "6ca23ad8ddc7350f74bff63393552f2a", "5f47464cb92e6bacc6a9bd6155e34e37", "8e09987b51708129b6628adda93ea283", "329426dec906a35ee318fec9a09c455d", "e7a65894285f4fd73fa5ff1b585c302c", "2e1a74139f76e17f0132f86a8e9c81a4", "2a6be26df8e7f8a9594778819eea2449", "17b78ea9f8173e6fb2b99386b581652b", "6c6ef9337f747aa9499463b22225d9e0", "5307a480070689c701e7313ab254bb67", "d9f47f341bd2d7ef6e12c8b8dfd0e721", "44b9d7cb7aa71b767c1b4beb97b0d073", "d1f65828d71c6ba2665c0cb00bd14ca2", "36e0355b6dd6da92b56bd6d6619809fa", "74defe8083daa3029de2069fd34f052e", "7101147ae0c3a81c957a5651f28ce408", "d9b42915fa81d77bf26e45b8aaf9cfdb", "13006eeb4783786f5be341bc4802b8d6", "e50a0a8a94df91f5444c8713e2a43f09", "8d5ed0bb14379663d09879f0dfc6ae2d", "a865c8ecf32ddb6f7fc48ee947d205cc", "e761c9d86cab64e4f0b966133d581a1c", "1ad070536e79cd6e3fb4076ae30e488b", "d5bc7459cc0bf2f62722bb10f910626b", "b397bda2eb9ce3e426a4b13b39966ae9", "4ca7f39afc406429bf4fbe03e626acf5", "1061177f4b431b2f0d952d804c7798b5", "7de2c84eb54adec9d1b651f1dcc29906", "2d8578aa0cc7d8c9dd571aabbfa89583", "8a343f0139e8d5ca260bd9e463b3f3c0", "1fa0875a7471067a37edcd76d38b91b5", "312e1e7386532253cdbadf9f2a574bb1", "1450fdf5c295e51e39869a630e9783d7", "bf873edc8b7e82638c18db3b6a7e9616", "2678301d8ba6f8dc10ef1a851adb1288", "9a7087ca41ab6b14e6cbe02f4700fae8", "8266331713422103bfecfb043e175ad3", "420cb2aff7976ebf4af87bef35d37c73", "f42065140f6d4329588c95b53fcecccb", "63debc62ac1422715056a606531d767b", "7069faab785edd83818df990a85ef8c5", "bfd1f4c1a1f089669e04b8706df23dc8", "531cf4da630df3c4ad79f56186154cc5", "1e707aa5666d89e28e8c868b585890dd", "c754d10165293a7664db444e01b1f894", "8749a9845fa8154605a22ce820bb7fc7", "9720252825f66b6c93d4920f47ab0dff", "c226838b8374c5ef25df05d1a83a8691", "7c7bfe5a9d05a10c42bad9c9f3bdfc98", "065db86e6a397c07d3d8897d2d349831", "bda1c358c7bbb4d6c2f3ab2537959f13", "460db1845f3b1cdded467921754bea2c", "8b43957830bdcdd60885470740a08928", "0a7862ae0a7aa68e4a07aa060830506b", "bb44d9097cf7f9ea5ed13ac9ba79b780", "644450ad097efe03f916adad3a7613d8", "3083ee4ddc0dc0046d29a7c168a90b39", "cd5e7c66b8bb1d09d31ef36ca0db31dd", "bf16d044bc5611c99158e22e1087fda6", "6e61a0523ee1a3283bca72de147279ed", "609a3ac6032be9d5a51417f05c7343fe", "107abea0ee0c7f04c3331aff97ac0379", "e8fa0e0e258d8ae562e3e634618c8596", "3ccda406cd2edc8fcce0c7df6c7eb440", "5be0454e1b6c4c3e5130251bff72250c", "9b161812a5ec117def5a14650aee2c21", "3643ec29b43fb7ea1f75b8ac604bcc87", "cbe16b451e5c1c98f5297c705a010cb0", "063eecb72b1d27f1fc56cd0a03f52f71", "fce0f64ac8e15321ecfb7e9084d3e320", "c43e91f026d3fdffd9ff54dc2961711c", "91d7a0f660b755f2e289116bae47b002", "746db48f9d9e4e5b78c9064ae75e96c6", "a966b9c3b18946f8ae9d991af8f73b82", "2f483ee7aa1922a63d0efda3cc295031", "5180dbbc89939b27b94bcdc18e37e45d", "a7e0957187c66135a3ddc7b2f5b239d3", "56cd65427d02007f4d288d7f5d551487", "e1919359bbda766e7e7eade33e470b73", "6cafa1185857bb4dfa67692479f36b60", "44c972e4adb48fb6063cac8bc3003142", "02d721d47c57ff0bea0be589ef121eb4", "5472675c8c611914b1957686da43e9b2", "708cbef52623a20657074806fb2ad573", "81b2264ebeea8b3aea1b6f1c16124c16", "5e918f4ceaae7fe0bf117e47187713d7", "ef257b2bd287397d9941ec0939160dc0", "e82b36e9210d487ac356daa09f929cc6", "8f3f4dea8d7b086bbe6ca88559834aac", "a76cf8c230aab104753328d3163a365e", "bbdf72d55d74f1c0b0bba44f78ac544d", "8dbb9dfc848b2cdc8285d445caaced6a", "b5feb33f40eae72cbaaca3f0187e9462", "943bf55c5341fd3e3c90c1f1b67a8481", "6fcbf2d4c19bc0b1a9ea83270c276e88", "bb92fb308f419ae63964b77a00f8f92a", "9297739a6c9adaf5f29af0ce0a585e70", "4fedfcae07384b5e88866f14a55b96ed", "9f4423d30e33f9a2d4fb26d6cb30d4e9", "c9d2ac254f8a3892dbe02fe35c35bfea", "318b413e80a42d3606ff6649134cc615", "abf9372d5a7b8e53636eddf5a8dfe26d", "c87c6613ec52c91503a9dc110a44827e", "b342480ea26a4a47305714220e749ca3", "a35cb10f0f0f3c7ea7d49aa296bbe5ca", "19b2332bd21484b414448151167815b6", "629bf806eca7593689532ccb1629b00f", "09932ae68e83fc740ebcfd07fbe57007", "51287c3f8cb5f52d8919e5f7c9270a7a", "6e3da1f0d4a2ca3958051ab0339e71ad", "afade2a83dda605d0554b245a3c66667", "0ccee9cdcb438c87df56040487d783aa", "0c31a07b4b44d7e66f6ac40cded09b6f", "58390c883f3a149fdbf2753c9cc70a8c", "2130557e21c4e6af2663bd865c2c2c01", "efbcd310148e68e7a168a07738f7ef21", "2bd6f8ac3e956c875630d207cd8321e4", "e4e3a7fae9303e666c283e7158c739a3", "91d644229af0f6287e2c9639144e5add", "5a1d875ef81933203d701616f0527d8f", "12eeaca42351fa2180bb50350e778be8", "95489cf2fddf7a4c6b5c924224753127", "db6db62d9353e0e1d89becac25189641", "780bf20b69421c74608af8b96e71d755", "e7b5a970cfe860b3abf1ebaa2d4fd478", "21d17e25310717bfbe421a095b6cb9f3", "b3e8e1e0c4126f0b85f616aaf58ba22f", "c77f0a0268338fe45a68f7d581cf2f5b", "a18a15fb910a8983d7a51532aa23c853", "f2ed080389078b3fbea5b448f1bd2438", "838408bbdcad583ba8a2c84439880c9b", "b92bc91406a0cf0cc800eaea72bbf2c3", "8aafc572de76921aea7528abe775a53a", "b7e85821836438c50cd1ed3772ae4352", "95d610bf881737c0a5357b520d81fdae", "84c156bc88570cd5ce05ce8baf034e4d", "02742d1878b505ee367a47f22d3852f0", "d8bc96be8c643118660142bd6ccace50", "c0541bd5fc2b884dd32309da7703053c", "c8b4d1ca536ee30ff39bd1903a356492", "011af9cffb6225187e2164b2128ba127", "982c8a1dce3d2365e325e7d943bd1c8b", "a197b33412f7749e4830f7693093827c", "dbf47aeb0db228a579bb80880169d639", "b6bdea7dd29f3c78735e8e1b7d6f8453", "ff540498e0aaccb5b938289befc2de17", "e9846a7423afb81970773308413ee37a", "c949f561a315ffd258ea6e4e5e2cc419", "e3efbf09ffa91416d3bec2cb68a7e712", "3e048897486ce1bec7798e470fd85bc6", "00932c1e5d955ac1f3946740154bc39c", "00ab6f0c2cb278a2fed2eb97a66268d3", "4a9cb2800e9e4c69f1664701a21b6441", "d5ec44af390201688d7c2f6fa827e835", "ee217ea43d21ddddd50c840bc608500c", "a4aba16726129221af4ae5c132bfc953", "38d8fff97120ad7b543a8cf179e98ab3", "c19789551180509a6fa0699a2333e8ad", "3f7f43b66773788a938493fb65becb77", "486d8b1af72cd9ffc2f50639c001327a", "9f4c4ffaced660b70ef1750af6b257a2", "370e5e05bec6775c0f79a8afe3e1e640", "c42017f9abeba544578a47eec56318e9", "5b1b63e6e039312dddaa907fef4d266b", "f7f88ba9da428dc491c24c8e446316b0", "46433e54a48994ce5dbe3f503181f6ab", "976baad392a31557a02a6aeef2a61ed7", "7408e7861ff4d4128cc93ddcc94b24fd", "21dfbcc058b9a643f5b8a9a8ddc1d0c0", "962dea1eba4687013da86e12edd06a69", "b03cf2cec525bfc3ea19cdff17ca8e70", "50ca6fb7e933fdfb4d95bfdcaa91df93", "51c3c25b4ee1fcaf5b9fd02d6b10347a", "5c9660db1287912d7f7fe9960d198aa4", "b6f444e6a867bcfc219fb19609d7ac21", "82e5e8f0da8549a6642a87a026454540", "2c3e5f85239506d6457f8ed4e947c258", "af9f66e46da6a4cd7c8d4d38dd3038d9", "4787aaabe88df4d15b54aa4fe4696f4f", "9909567e86d57e4ce67dbd593e3a6e29", "bbe462d56814a3c7b49cf7312845225f", "c07fa639475922bf9a93613c9c6edf91", "c92008fdb811da103bedcdd802757325", "5dcd1a5d4bdf8678cc17db3005356cdd", "40f77abfef040444d120ee3efed640d1", "a119dea9f5d437324731c07a0e6c0483"};

    /**
     * Set once by initialize, together with appContext and mainHandler. getInstance throws until
     * then.
     */
    private static R7DeviceManager instance = null;
    private static Context appContext;
    /**
     * Handler on the main looper. GATT callback work and most listener callbacks are posted
     * through it, so they run in posting order on the main thread.
     */
    private static Handler mainHandler;
    /**
     * Characteristic handles filled in by onServicesDiscovered and all reset to null by
     * disconnect. initializeIfReady and requestBatteryUpdate test some of them for null to tell
     * whether the device offers them.
     */
    private BluetoothGattCharacteristic firmwareChar = null;
    private BluetoothGattCharacteristic writeChar = null;
    private BluetoothGattCharacteristic receiveChar = null;
    private BluetoothGattCharacteristic alertChar = null;
    private BluetoothGattCharacteristic outboxChar = null;
    private BluetoothGattCharacteristic imeiChar = null;
    private BluetoothGattCharacteristic lockStateChar = null;
    private BluetoothGattCharacteristic locationChar = null;
    private BluetoothGattCharacteristic batteryChar = null;
    private BluetoothGattCharacteristic notifyChar = null;
    private BluetoothGattCharacteristic gprsNotifyChar = null;
    private BluetoothGattCharacteristic gpsChar = null;
    private BluetoothGattCharacteristic mailboxChar = null;
    private BluetoothGattCharacteristic nameChar = null;
    private BluetoothGattCharacteristic profileChar = null;

    /**
     * Obtained in the constructor and null when the platform has no Bluetooth adapter.
     * startRegistered and stopScan test for that.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice remoteDevice = null;
    /**
     * gatt and gattWriter are created in connect and dropped in disconnect. Reads, writes and
     * subscriptions all go through gattWriter, and the read, write and descriptor-write callbacks
     * call its completeOperation.
     */
    private BluetoothGatt gatt = null;
    /**
     * messageQueue holds framed commands waiting to be written, and frameAssembler collects reply
     * chunks until a whole frame is available. Both are created in startRegistered and again in
     * connect, and set to null by disconnect, after which sendMessageBatch drops new batches.
     */
    private FrameQueue messageQueue;
    private FrameAssembler frameAssembler;
    private GattQueue gattWriter;
    /**
     * Built from the firmware string in initProfile. It is null until initialization completes and
     * again after disconnect.
     */
    private DeviceSession deviceProfile = null;

    /**
     * Changed only through setConnectionState, so the scan and connection listeners are told of
     * each change.
     */
    private ConnectionState connectionState = ConnectionState.R7ConnectionStateIdle;
    /**
     * Reset to Locked on disconnect. An IncorrectPin reading is turned into Locked before being
     * stored here.
     */
    private LockState lockState = LockState.R7LockStateLocked;

    /**
     * Devices already reported during the current scan. startScan clears it, so onDeviceDiscovered
     * fires at most once per address per scan.
     */
    private ArrayList<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();
    /**
     * Every characteristic found on every service. initProfile uses it to activate profile
     * entries, and readCharacteristic uses it to look up 128-bit UUIDs.
     */
    private ArrayList<BluetoothGattCharacteristic> discoveredCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * Local copy of the credit, kept in step with preferences by saveCredit. The shown callers of
     * saveCredit all clamp the value at zero.
     */
    private int creditBalance;
    /**
     * creditUpdateTime records when saveCredit last ran. lastCreditCheck is only compared with
     * null, in fetchCreditIfNeeded.
     */
    private Date creditUpdateTime = null;
    private Date lastCreditCheck = null;
    /**
     * A non-zero value is matched against submit ids reported by the outbox under index -1. A
     * match clears it, restarts the usage timer and schedules a mailbox check.
     */
    private short pendingSubmitId = 0;

    /**
     * Restored by loadActivation and changed by saveActivation and clearActivation. Only Activated
     * counts for isActivated, and so for the credit fetch and the activation keep-alive.
     */
    private ActivationState activationState = ActivationState.R7ActivationStateUnknown;
    private String activationKey = null;
    /**
     * Submit id of the activation request. A status update carrying this id under index 0 triggers
     * another activation request five seconds later while still not activated.
     */
    private int activationMessageId = 0;

    /**
     * Listeners are held weakly, so the caller must keep its own reference. Each use checks that
     * the reference and its target exist and otherwise skips the callback.
     */
    public WeakReference<MessageListener> scanListener = null;
    public WeakReference<ConnectionListener> connectionListener = null;
    public WeakReference<FileListener> fileListener = null;
    public WeakReference<ActivationListener> activationListener = null;
    public WeakReference<MessageListener2> messageListener = null;
    public WeakReference<SettingsListener> settingsListener = null;
    public WeakReference<LogListener> logListener = null;

    /**
     * connectionTimeoutTask fires 10 s after setConnectionTimeout(true) and only logs.
     * usageTimeoutTask fires after two minutes without a frame being sent, and it disconnects.
     */
    private Runnable connectionTimeoutTask;
    private Runnable usageTimeoutTask;
    /**
     * While true, resetUsageTimeout never arms the timer and disconnectOnThreshold does nothing.
     * enableUsageTimeout clears it.
     */
    private boolean usageTimeoutDisabled = false;

    /**
     * connect resets these flags. The three ready flags are set by the matching characteristic
     * reads, and initialized makes initializeIfReady build the session only once per connection.
     */
    private boolean initialized = false;
    private boolean firmwareReady = false;
    private boolean markerReady = false;
    private boolean gpsReady = false;

    /**
     * Taken from the GATT device when the link comes up, then replaced by the name
     * characteristic's value when that differs.
     */
    private String deviceName = null;
    private String imei;
    /**
     * hardwareIndex is the position of the registered key in hardwareHashes. deviceId is a random
     * 40-bit id stored per device address. Together they identify this application on this device
     * in commands and preference keys.
     */
    private short hardwareIndex;
    private long deviceId;

    private final GattCallback gattCallback = new GattCallback();

    /**
     * Set by startScan. When true, repeat sightings of a known device are passed on with their
     * signal strength.
     */
    private boolean scanAllDevices = false;

    /**
     * Needs appContext to be set already, which initialize does before calling this constructor.
     */
    protected R7DeviceManager() {
        BluetoothManager btManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Log.i("CONNECT", "BLE OFF TURNING ON");
                // A false return from enable() is only logged. If the adapter is still off when
                // startRegistered runs, that method chooses the Off state instead of Ready.
                if (!bluetoothAdapter.enable()) {
                    Log.i("CONNECT", "BLE AIR PLANE");
                }
            } else {
                Log.i("CONNECT", "BLE OK");
            }
        } else {
            Log.i("CONNECT", "NO BLE");
        }

        creditBalance = 0;
        creditUpdateTime = null;
        lastCreditCheck = null;
        pendingSubmitId = 0;

        // Listeners are still null while the instance is being built, so this only logs and sets
        // the field.
        setConnectionState(ConnectionState.R7ConnectionStateIdle);
    }

//////////////////////////////////////////////////////////////////////////////////////////
// ACTIVATION
///////////////////////////////////////////////////////////////////////////////////////////

    private void loadActivation() {
        // All activation and credit keys share the suffix deviceId_hardwareIndex, so each
        // application on each device has its own record. For example, deviceId 258 and index 3
        // give R7_ACT_258_3. The same strings are built in clearActivation, saveActivation and
        // saveCredit and must stay identical.
        String activationsKey = "R7_ACT_" + deviceId + "_" + hardwareIndex;
        String activationTimeKey = "R7_ACT_TIME_" + deviceId + "_" + hardwareIndex;
        String activationStateKey = "R7_ACT_STATE_" + deviceId + "_" + hardwareIndex;
        String activationText = "R7_ACT_ACT_" + deviceId + "_" + hardwareIndex;
        String activationMessageIdKey = "R7_ACT_MSG_ID_" + deviceId + "_" + hardwareIndex;
        String creditKey = "R7_CRE_BAL_" + deviceId + "_" + hardwareIndex;
        String creditTimeKey = "R7_CRE_UPD_" + deviceId + "_" + hardwareIndex;

        // Mode 0 is MODE_PRIVATE. The same preference file also holds the per-address device ids
        // written by connect.
        SharedPreferences preferences = appContext.getSharedPreferences("uk.vallaren.connect", 0);
        // saveActivation writes the activation key entry only for the Activated state, and
        // clearActivation removes it. So the saved fields are restored only when the last saved
        // state was Activated; otherwise the fields keep their current values.
        if (preferences.contains(activationsKey)) {
            int actState = preferences.getInt(activationStateKey, 0);
            // The state is stored as an enum ordinal, so reordering ActivationState changes the
            // meaning of saved values.
            activationState = ActivationState.values()[actState];
            activationKey = preferences.getString(activationsKey, null);
            Date activationTime = new Date(preferences.getLong(activationTimeKey, 0));
            String activationTxt = preferences.getString(activationText, null);
            // The stored int is narrowed to 16 bits, matching the signed short submit ids it is
            // later compared with. For example, 40000 reads back as -25536.
            activationMessageId = (short) preferences.getInt(activationMessageIdKey, 0);
            creditUpdateTime = new Date(preferences.getLong(creditTimeKey, 0));
            creditBalance = preferences.getInt(creditKey, 0);
        }

    }

    /**
     * Removes the activation entries but keeps the credit balance and its time. It then marks the
     * activation Pending in memory, so a later loadActivation finds nothing to restore.
     */
    private void clearActivation() {
        String activationsKey = "R7_ACT_" + deviceId + "_" + hardwareIndex;
        String activationTimeKey = "R7_ACT_TIME_" + deviceId + "_" + hardwareIndex;
        String activationStateKey = "R7_ACT_STATE_" + deviceId + "_" + hardwareIndex;
        String activationText = "R7_ACT_ACT_" + deviceId + "_" + hardwareIndex;
        String activationMessageIdKey = "R7_ACT_MSG_ID_" + deviceId + "_" + hardwareIndex;

        SharedPreferences preferences = appContext.getSharedPreferences("uk.vallaren.connect", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(activationsKey);
        editor.remove(activationTimeKey);
        editor.remove(activationStateKey);
        editor.remove(activationText);
        editor.remove(activationMessageIdKey);
        editor.commit();

        activationState = ActivationState.R7ActivationStatePending;
        activationKey = null;
        activationMessageId = 0;
    }

    /**
     * Asks the device to update the message statuses for index 0, for this application and,
     * when the flag is set, for the 40-bit all-ones id with index -1.
     */
    private void sendStatusUpdates() {
        // Runs only while connected; otherwise the listener gets a state error. The third request
        // uses the same all-ones id and index -1 pair that handleCommandError and the outbox
        // handling use for acknowledgements.
        if (isConnected()) {
            sendMessageBatch(new ActionRequestCommand(deviceId, (short) 0, CommandActionRequestType.R7CommandActionRequestTypeUpdateMessageStatus));
            sendMessageBatch(new ActionRequestCommand(deviceId, hardwareIndex, CommandActionRequestType.R7CommandActionRequestTypeUpdateMessageStatus));
            // hasGpsFlag is true only while connected and when the first byte of gpsChar is
            // exactly 1.
            if (hasGpsFlag()) {
                Log.i("CONNECT", "RMARMSU");
                sendMessageBatch(new ActionRequestCommand(1099511627775L, (short) -1, CommandActionRequestType.R7CommandActionRequestTypeUpdateMessageStatus));
            }
        } else {
            reportStateError();
        }
    }

    /**
     * Fetches only while lastCreditCheck is null. fetchCredit itself does nothing unless the
     * activation state is Activated.
     */
    private void fetchCreditIfNeeded() {
        if (lastCreditCheck == null) {
            fetchCredit();
        }
    }

    /**
     * The result arrives in the name branch of handleCharacteristicData, which reports a changed
     * name.
     */
    private void readName() {
        if (gattWriter != null && nameChar != null) {
            gattWriter.read(nameChar);
        }
    }

    /**
     * Sends the activation command again, with a new random submit id, while connected and not yet
     * activated. The outbox handling schedules this 5 s after the device confirms the stored
     * activation request.
     */
    private void sendActivationKeepAlive() {
        if (isConnected() && !isActivated()) {
            sendMessageBatch(new ActivationCommand(deviceId, (short) 0, randomShort()));
        }
    }

    private void initializeIfReady() {
        // Waits for the firmware read and, when the device has them, the two characteristics read
        // in onServicesDiscovered; a missing characteristic does not hold up the connection. Each
        // of the three reads calls this method, so whichever finishes last triggers
        // initialization.
        if (firmwareReady && (mailboxChar == null || markerReady) && (gpsChar == null || gpsReady)) {
            // Stops a repeated read from building a second session on the same connection, for
            // example a firmware re-read requested through handleNotification.
            if (!initialized) {
                initialized = true;

                // The IMEI read is queued before the session exists. Its value is handled
                // asynchronously in handleCharacteristicData.
                gattWriter.read(imeiChar);

                // The firmware value is decoded with the platform default charset, and its null
                // padding is removed before it goes to the session factory.
                String firmware = new String(firmwareChar.getValue());
                firmware = firmware.replace("\0", "");

                initProfile(firmware);
                // If no session could be built, initProfile has already reported a Bluetooth
                // error, and the state stays at Connecting.
                if (deviceProfile != null) {
                    initialConnection();
                }
            }
            return;
        }
        Log.i("CONNECT", "Not ready yet");
    }

    /**
     * Passes a characteristic known to the device profile on to the profile and the connection listener.
     *
     * @param characteristic The updated characteristic.
     */
    private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Characteristics that none of the fixed branches handle end up here. Only those the
        // profile knows by UUID are forwarded through sendData, and the listener then receives the
        // same DeviceInfo object.
        if (deviceProfile != null) {
            final DeviceInfo info = deviceProfile.findByUuid(characteristic.getUuid());
            if (info != null) {
                deviceProfile.sendData(characteristic.getUuid(), characteristic.getValue());
                if (connectionListener != null && connectionListener.get() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.get().onDeviceInfoUpdated(info);
                        }
                    });
                }
            }
        }
    }

    private void handleCharacteristicData(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Firmware and name are checked first, and only the firmware branch returns. A name read
        // therefore falls through to the chain below, matches none of its branches, and is also
        // passed to dispatchCharacteristic.
        if (characteristic.equals(firmwareChar)) {
            Log.w("CONNECT", "FIRMARE " + firmwareChar.getStringValue(0).replaceAll("[^\\p{Print}]", ""));
            // An empty firmware value ends the connection, since the session factory needs the
            // firmware string.
            if (firmwareChar.getValue().length > 0) {
                firmwareReady = true;
                initializeIfReady();
            } else {
                Log.e("CONNECT", "NO FIRMWARE?");
                disconnect();
            }
            return;
        } else if (characteristic.equals(nameChar)) {
            // A name equal to the one already known is not reported again.
            String name = new String(nameChar.getStringValue(0));
            name = name.replace("\0", "");
            Log.e("CONNECT", "NAME READ : " + name);
            if (!name.equals(deviceName)) {
                deviceName = name;
                if (connectionListener != null && connectionListener.get() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.get().onNameChanged(deviceName);
                        }
                    });
                }
            }
        }

        // This check sits outside the chain below, so a mailboxChar read also reaches
        // dispatchCharacteristic at the end of that chain.
        if (characteristic.equals(mailboxChar)) {
            markerReady = true;
            initializeIfReady();
        }

        // From here one branch runs per characteristic, chosen by equality with the handles stored
        // in onServicesDiscovered.
        if (characteristic.equals(gpsChar)) {
            Log.i("CONNECT", "MR: " + gpsChar.getValue().toString());
            gpsReady = true;
            initializeIfReady();
        } else if (characteristic.equals(receiveChar)) {
            // incoming frame
            frameAssembler.append(characteristic.getValue());

            // takeMessage yields null until a whole frame is assembled. A completed reply releases
            // the next queued frame, which is how writing resumes after an end-of-batch frame,
            // since onCharacteristicWrite continues only within a batch.
            byte[] message = frameAssembler.takeMessage();
            if (message != null) {
                onMessageReceived(message);
                sendNextFrame();
            }
        } else if (characteristic.equals(alertChar)) {
            // Read as an unsigned byte, so the listener gets a value from 0 to 255.
            final short alertValue = alertChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).shortValue();

            if (messageListener != null && messageListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageListener.get().onAlert(alertValue);
                    }
                });
            }
        } else if (characteristic.equals(outboxChar)) {
            Log.i("CONNECT", "Outbox " + ByteFormat.toHex(outboxChar.getValue()));

            // Example: the bytes 00 00 00 01 02 | 07 | 00 2A give senderId 258, senderIndex 7 and
            // submitId 42.
            ByteBuffer buffer = ByteBuffer.wrap(outboxChar.getValue());

            // 5 bytes, big endian, into one long value
            long readId = 0;
            for (int i = 0; i < 5; ++i) {
                readId <<= 8;
                readId |= (buffer.get() & 0xff);
            }
            final long senderId = readId;

            // The index byte is signed, so 0xFF arrives as -1, which selects the broadcast branch
            // below.
            final short senderIndex = buffer.get();
            final short submitId = buffer.getShort();

            // A zero submit id carries no status and is ignored.
            if (submitId != 0) {
                Log.i("CONNECT", "MESSAGE STATUS UPDATE " + senderId + " " + senderIndex + " " + submitId);
                // For this application's own messages, the listener's return value decides whether
                // the status is acknowledged back to the device.
                if (senderId == deviceId && senderIndex == hardwareIndex) {
                    if (messageListener != null && messageListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                if (messageListener.get().onMessageStatus(submitId, MessageStatus.R7MessageStatusTransmitted)) {
                                    sendStatusUpdate(submitId, senderId, senderIndex);
                                }
                            }
                        });
                    }
                } else if (senderIndex == -1) {
                    // Index -1 is accepted whatever the sender id, and the acknowledgement goes to
                    // the all-ones id. If this submit id is the pending one, the usage timer
                    // restarts and a mailbox check follows 5 s later.
                    if (messageListener != null && messageListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                if (messageListener.get().onMessageStatus(submitId, MessageStatus.R7MessageStatusTransmitted)) {
                                    sendStatusUpdate(submitId, 1099511627775L, (short) -1);
                                }
                                if (pendingSubmitId != 0 && submitId == pendingSubmitId) {
                                    pendingSubmitId = 0;
                                    resetUsageTimeout(true);

                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("CONNECT", "C RSMC");
                                            checkMailbox();
                                        }
                                    }, 5000);
                                }
                            }
                        });
                    }
                } else if (senderIndex == 0) {
                    // Index 0 statuses are acknowledged without asking the listener. When the id
                    // matches the stored activation request, another activation request is sent 5
                    // s later if the application is still not activated.
                    sendStatusUpdate(submitId, senderId, senderIndex);

                    if (activationMessageId != 0 && submitId == activationMessageId) {
                        resetUsageTimeout(true);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("CONNECT", "ACT NUD");

                                sendActivationKeepAlive();
                            }
                        }, 5000);
                    }
                } else {
                    Log.w("CONNECT", "THIS STATUS UPDATE IS NOT FOR ME");
                }
            }
        } else if (characteristic.equals(lockStateChar)) {
            // The byte is used as a LockState ordinal. The comparison uses the raw reading, so an
            // IncorrectPin reading while Locked still counts as a change, and the listener is told
            // Locked again.
            LockState newState = LockState.values()[characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)];
            if (lockState != newState) {
                lockState = newState;
                if (lockState == LockState.R7LockStateIncorrectPin) {
                    lockState = LockState.R7LockStateLocked;
                }

                Log.i("CONNECT", "LS TO " + lockState);
                if (connectionListener != null && connectionListener.get() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.get().onLockStateChanged(lockState);
                        }
                    });
                }
            }

        } else if (characteristic.equals(imeiChar)) {
            // Non-printable characters are stripped before the emptiness check, so a value of only
            // padding counts as missing.
            imei = characteristic.getStringValue(0).replaceAll("[^\\p{Print}]", "");
            if (Strings.isNullOrEmpty(imei)) {
                imei = null;
                Log.e("CONNECT", "NO HIDMEI");
            } else {
                Log.i("CONNECT", imei);
            }
        } else if (characteristic.equals(locationChar)) {
            // A zero first byte skips decoding, and no position is reported.
            int pin = locationChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            boolean validPosition = (pin > 0);

            if (validPosition) {
                handlePosition(locationChar.getValue());
            }
        } else if (characteristic.equals(batteryChar)) {
            // The listener gets the first byte as the level, stamped with the current time.
            // Devices with the friendly-name capability then have their name read again, so a
            // renamed device is noticed on the next battery update.
            final int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.i("CONNECT", "Battery Update " + batteryLevel);

            if (connectionListener != null && connectionListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.get().onBatteryUpdated(batteryLevel, new Date());
                    }
                });
            }
            if (CapabilityChecker.isSupported(deviceProfile, DeviceCapabilityType.DeviceCapabilityTypeFriendlyName)) {
                readName();
            }
        } else {
            dispatchCharacteristic(characteristic);
        }
    }

    /**
     * Must be called once, with an application context, before getInstance; a second call throws.
     * The handler is tied to that context's main looper.
     */
    public static void initialize(Context applicationContext) {
        synchronized (R7DeviceManager.class) {
            if (appContext == null) {
                appContext = applicationContext;
                mainHandler = new Handler(appContext.getMainLooper());
                instance = new R7DeviceManager();
            } else {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Persists the activation for the current device and application.
     *
     * @param activationState
     * @param activationKey
     * @param activation
     * @param activationMessageId
     */
    private void saveActivation(ActivationState activationState, String activationKey, String activation, int activationMessageId) {
        String activationsKey = "R7_ACT_" + deviceId + "_" + hardwareIndex;
        String activationTimeKey = "R7_ACT_TIME_" + deviceId + "_" + hardwareIndex;
        String activationStateKey = "R7_ACT_STATE_" + deviceId + "_" + hardwareIndex;
        String activationText = "R7_ACT_ACT_" + deviceId + "_" + hardwareIndex;
        String activationMessageIdKey = "R7_ACT_MSG_ID_" + deviceId + "_" + hardwareIndex;

        SharedPreferences preferences = appContext.getSharedPreferences("uk.vallaren.connect", 0);
        SharedPreferences.Editor editor = preferences.edit();

        // Only the Activated state keeps the key entry that loadActivation checks for. Any other
        // state removes it, so that state will not be restored.
        if (activationState == ActivationState.R7ActivationStateActivated) {
            editor.putString(activationsKey, activationKey);
        } else {
            editor.remove(activationsKey);
        }

        // The time, state ordinal, activation text and message id are written for every state. The
        // in-memory fields are set before the synchronous commit.
        editor.putLong(activationTimeKey, new Date().getTime());
        editor.putInt(activationStateKey, activationState.ordinal());
        editor.putString(activationText, activation);
        editor.putInt(activationMessageIdKey, activationMessageId);

        this.activationKey = activationKey;
        Date activationTime = new Date();
        this.activationState = activationState;
        this.activationMessageId = activationMessageId;

        editor.commit();
    }

    private void setConnectionState(final ConnectionState newState) {
        // The old state is captured before the change so that listeners receive both. Both
        // notifications are posted, so they run after the current main-thread work.
        final ConnectionState state = connectionState;
        connectionState = newState;

        Log.d("CONNECT", "Switching from " + state + " to " + newState);

        if (scanListener != null && scanListener.get() != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A change into Discovering reports a scan start, and a change out of it
                    // reports a scan stop. A change between two other states reports neither.
                    if (newState == ConnectionState.R7ConnectionStateDiscovering) {
                        scanListener.get().onScanStarted();
                    }

                    if (state == ConnectionState.R7ConnectionStateDiscovering) {
                        scanListener.get().onScanStopped();
                    }
                }
            });
        }

        if (connectionListener != null && connectionListener.get() != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.get().onConnectionStateChanged(newState, state);
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// MESSAGES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void sendMessageBatch(final CommandBatch batch) {
        // Framing runs on the main handler, so batches from any thread are queued in the order
        // they were posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<QueuedFrame> batchMessages = new ArrayList<QueuedFrame>();
                // Each frame gets a 1-based index and a count equal to the frame list size, and a
                // null entry marks the frame before it as the end of a sub-batch. Example: frames
                // [a, b, null, c] give a as 1 of 4, b as 2 of 4 with end set, and c as 4 of 4 with
                // end set.
                for (int i = 0; i < batch.getFrames().size(); i++) {
                    byte[] frame = (byte[]) batch.getFrames().get(i);
                    if (frame != null) {
                        batchMessages.add(new QueuedFrame(frame, batch.getCommandType(), i + 1, batch.getFrames().size(), batch.getMessageId()));
                    } else {
                        batchMessages.get(batchMessages.size() - 1).setEndOfBatch(true);
                    }
                }
                /* mark the last item as the end of the batch */
                batchMessages.get(batchMessages.size() - 1).setEndOfBatch(true);

                // After disconnect has cleared the queue, the batch is dropped. Otherwise writing
                // starts at once when nothing is in flight.
                if (messageQueue != null) {
                    messageQueue.size();
                    messageQueue.addAll(batchMessages);
                    sendNextIfIdle();
                }
            }
        });
    }

    private void sendDeleteMessage(short messageIdentifier) {
        // A zero identifier stands for no message, so nothing is sent.
        if (messageIdentifier != 0) {
            Log.i("CONNECT", "DM " + messageIdentifier);
            sendMessageBatch(new DeleteMessageCommand(deviceId, hardwareIndex, messageIdentifier));
        }
    }

    /**
     * Sends a status update for a message.
     *
     * @param messageIdentifier ID of the message to update the status of.
     * @param deviceIdentifier  ID of the device that transmitted the message.
     * @param mailIndex         Index the message was sent with.
     */
    private void sendStatusUpdate(short messageIdentifier, long deviceIdentifier, short mailIndex) {
        sendMessageBatch(new StatusUpdateCommand(deviceIdentifier, mailIndex, messageIdentifier));
    }

    private void handleGetNextMessage(short messageIdentifier, CommandType commandType, byte[] payload) {
        // Only GetNextMessage replies under index 0 carry these framework messages; other command
        // types on that index are ignored.
        if (commandType == CommandType.R7CommandTypeGetNextMessage) {
            // 2 bytes: [application index, function code]
            byte senderIndex = payload[0];
            byte functionCode = payload[1];

            // Messages for another application are ignored and left on the device, while index 0
            // or a negative index applies to all. Example: with hardwareIndex 7, a payload
            // starting 03 is skipped and one starting 00 is handled.
            if (hardwareIndex != senderIndex && senderIndex > 0) {
                Log.i("CONNECT", "PCF - NFM [Application = %i]");
                return;
            }

            boolean shouldFireMessageIdentifier = false;

            Log.w("CONNECT", "FC " + functionCode + " [Actual " + senderIndex + "]");

            if (functionCode == 0) { // DESIST ACTIVATION
                ActivationDesistStatus status = ActivationDesistStatus.R7ActivationDesistStatusNoActivation;

                shouldFireMessageIdentifier = handleDesistActivation(status);
            } else if (functionCode == 1) { // DESIST ACTIVATION
                ActivationDesistStatus status = ActivationDesistStatus.R7ActivationDesistStatusNoApp;

                shouldFireMessageIdentifier = handleDesistActivation(status);
            } else if (functionCode == 2) {
                // credit update
                shouldFireMessageIdentifier = handleCreditUpdate(payload);
            } else if (functionCode == 3) {
                // AR - Activation Response
                shouldFireMessageIdentifier = handleActivationMarker(payload);
            } else if (functionCode == 4) {
                // UA - Unsuccessful App Activation
                shouldFireMessageIdentifier = handleActivationFailure(payload);
            } else if (functionCode == 5) {
                // IA - Incapable App Activation
                shouldFireMessageIdentifier = handleActivationIncapable(payload);
            } else {
                // Unknown codes still count as handled, so the message is deleted.
                Log.i("CONNECT", "Unknown FM " + functionCode);
                shouldFireMessageIdentifier = true;
            }

            // The delete is addressed with index 0. A handler that returns false, such as an
            // activation response with fewer than two markers, leaves the message on the device.
            if (shouldFireMessageIdentifier && messageIdentifier != 0) {
                Log.i("CONNECT", "Should Delete " + messageIdentifier);
                sendMessageBatch(new DeleteMessageCommand(deviceId, (short) 0, messageIdentifier));
            }
        }
    }

    /**
     * Logs the result of a set parameter command.
     *
     * @param messageIdentifier
     */
    private void handleSetParameterResult(short messageIdentifier, byte[] payload) {
        // Only a one-byte payload is examined: 1 counts as set and any other value as not set.
        // Other lengths are ignored.
        if (payload.length == 1) {
            if (payload[0] == 1) {
                Log.i("CONNECT", "SET " + messageIdentifier);
            } else {
                Log.e("CONNECT", "NOT SET " + messageIdentifier);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// USAGE TIMEOUT == disconnection on inactivity
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setConnectionTimeout(boolean reset) {
        // Any pending task is cancelled first, so at most one is scheduled. The task only logs and
        // does not disconnect.
        if (connectionTimeoutTask != null) {
            mainHandler.removeCallbacks(connectionTimeoutTask);
            connectionTimeoutTask = null;
        }

        if (reset) {
            connectionTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    Log.w("CONNECT", "Connection Timeout");
                }
            };
            mainHandler.postDelayed(connectionTimeoutTask, 10 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection. Any failure, including a
     * missing method, is logged and reported as false; connect ignores the result.
     */
    private boolean refreshGatt(BluetoothGatt gatt) {
        boolean result = false;
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                result = (Boolean) refresh.invoke(gatt);
            }
        } catch (Throwable throwable) {
            Log.e("CONNECT", "GRH EX");
            throwable.printStackTrace();
        }
        Log.i("CONNECT", "GRH: " + result);
        return result;
    }

    /**
     * Handles the desist activation
     */
    private boolean handleDesistActivation(final ActivationDesistStatus status) {
        // Only an active activation is cleared and reported; in any other state nothing changes.
        // It returns true in every case, so the desist message is deleted. fetchCredit also calls
        // it when the service answers with a desist entry.
        Log.i("CONNECT", "doFrameworkDesistAppActivation");
        if (activationState == ActivationState.R7ActivationStateActivated) {
            clearActivation();
            if (activationListener != null && activationListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activationListener.get().onActivationDesisted(status, null);
                    }
                });
            }
        }
        return true;
    }

    /**
     * Turns on / off the usage timeout task.
     *
     * @param reset whether to turn on or off the usage timeout task.
     */
    private void resetUsageTimeout(Boolean reset) {
        // Cancelling first keeps at most one task pending. Passing false, as disconnect does, only
        // cancels.
        if (usageTimeoutTask != null) {
            mainHandler.removeCallbacks(usageTimeoutTask);
            usageTimeoutTask = null;
        }
        if (reset && !usageTimeoutDisabled) {
            usageTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // The timer does not fire while frames are still queued; it re-arms for
                    // another two minutes instead.
                    if (messageQueue != null && messageQueue.size() != 0) {
                        Log.w("CONNECT", "Usage Timeout Skip - Queue not empty?" + messageQueue.size());
                        resetUsageTimeout(true);
                        return;
                    }

                    Log.w("CONNECT", "Usage Timeout!");
                    // onUsageTimeout is posted before disconnect runs, so the listener sees it
                    // before the posted onDisconnected.
                    if (connectionListener != null && connectionListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.get().onUsageTimeout();
                            }
                        });
                    }
                    disconnect();
                }
            };
            mainHandler.postDelayed(usageTimeoutTask, 2 * DateUtils.MINUTE_IN_MILLIS);
        }
    }

    private void sendGetParameter(short bitId) {
        // Requires a connected link and a profile with the get/set parameter capability. The reply
        // comes back as a GetParameter response and is routed to handleMessageFrame.
        if (connectionState == ConnectionState.R7ConnectionStateConnected && CapabilityChecker.isSupported(deviceProfile, DeviceCapabilityType.DeviceCapabilityTypeGetSetParameters)) {
            sendMessageBatch(new GetParameterCommand(deviceId, hardwareIndex, bitId));
        } else {
            reportStateError();
        }
    }

    /**
     * Handles commands sent with the application index -1.
     *
     * @param messageIdentifier Transmission id.
     * @param commandType       Type of the command.
     * @param payload           Command payload.
     */
    private void handleCommandError(final short messageIdentifier, final CommandType commandType, final byte[] payload) {
        // Index -1 replies are accepted from any sender id, as decided in onMessageReceived.
        if (commandType == CommandType.R7CommandTypeGetNextMessage) {
            if (messageIdentifier != 0) {
                if (messageListener != null && messageListener.get() != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            // The listener's return value decides whether the message is deleted.
                            // The delete goes to the all-ones id with index -1, and no credit is
                            // charged on this path.
                            boolean should_send_status = messageListener.get().onIncomingMessage(messageIdentifier, payload);
                            if (should_send_status) {
                                DeleteMessageCommand deleteMessage = new DeleteMessageCommand(1099511627775L, (short) -1, messageIdentifier);
                                sendMessageBatch(deleteMessage);
                            }
                        }
                    });
                }
            } else if (messageListener != null && messageListener.get() != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        messageListener.get().onNoMessages();
                    }
                });
            }
        } else if (commandType == CommandType.R7CommandTypeSendMessage) {
            if (messageListener != null && messageListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageListener.get().onMessageStatus(messageIdentifier, MessageStatus.R7MessageStatusReceivedByDevice);
                    }
                });
            }
        }
    }

    /**
     * Handles the responses to commands addressed to this application.
     *
     * @param messageIdentifier Transmission id.
     * @param commandType       Type of the command.
     * @param payload           Command payload.
     */
    private void handleCommandResponse(final short messageIdentifier, final CommandType commandType, final byte[] payload) {
        if (commandType == CommandType.R7CommandTypeGetNextMessage) {
            Log.i("CONNECT", "R7CommandTypeGetNextMessage Response");
            if (messageIdentifier != 0) {
                if (messageListener != null && messageListener.get() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the listener accepts the message, one credit per 50 payload bytes
                            // is charged, except for indexes 99 and 20, and the message is deleted
                            // from the device. A refused message is neither charged nor deleted.
                            if (messageListener.get().onIncomingMessage(messageIdentifier, payload)) {
                                if (hardwareIndex != 99 && hardwareIndex != 20) {
                                    consumeCredit(countFrames(payload));
                                }
                                sendDeleteMessage(messageIdentifier);
                            }
                        }
                    });
                }
            } else if (messageListener != null && messageListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageListener.get().onNoMessages();
                    }
                });
            }
        } else if (commandType == CommandType.R7CommandTypeSendMessage) {
            Log.i("CONNECT", "R7CommandTypeSendMessage Response");
            if (messageListener != null && messageListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageListener.get().onMessageStatus(messageIdentifier, MessageStatus.R7MessageStatusReceivedByDevice);
                    }
                });
            }
        } else if (commandType == CommandType.R7CommandTypePin) {
            Log.i("CONNECT", "R7CommandTypePin Response -> " + messageIdentifier);
        } else if (commandType == CommandType.R7CommandTypeAcknowledgeMessageStatus) {
            Log.i("CONNECT", "R7CommandTypeAcknowledgeMessageStatus Response");
        } else if (commandType == CommandType.R7CommandTypeSendFileSegment) {
            Log.i("CONNECT", "R7CommandTypeSendFileSegment Response");
        } else if (commandType == CommandType.R7CommandTypeActionRequest) {
            // the requested action is carried in the high byte of the identifier
            int action = messageIdentifier >> 8 & 0xff;
            Log.i("CONNECT", "R7CommandTypeActionRequest Response " + action);
            try {
                CommandActionRequestType requestType = CommandActionRequestType.values()[action];
                if (requestType == CommandActionRequestType.R7CommandActionRequestPositionUpdate
                        || requestType == CommandActionRequestType.R7CommandActionRequestPositionUpdateLastKnown
                        || requestType == CommandActionRequestType.R7CommandActionRequestTypeMailboxCheck
                        || requestType == CommandActionRequestType.R7CommandActionRequestTypeSendAlert
                        || requestType == CommandActionRequestType.R7CommandActionRequestTypeSendManual
                        || requestType == CommandActionRequestType.R7CommandActionRequestGeofenceCentre
                        || requestType == CommandActionRequestType.R7CommandActionRequestCancelAlertMode
                        || requestType == CommandActionRequestType.R7CommandActionRequestTypeToggleWatchState
                        || requestType == CommandActionRequestType.R7CommandActionRequestSelfTest) {
                    // The listener receives the ActionRequest command type, not the specific
                    // request type.
                    if (connectionListener != null && connectionListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.get().onCommandReceived(commandType);
                            }
                        });
                    }
                } else if (requestType == CommandActionRequestType.R7CommandActionRequestTypeBatteryUpdate) {
                    // A battery reply only triggers a read; the level arrives through
                    // handleCharacteristicData.
                    gattWriter.read(batteryChar);
                } else if (requestType == CommandActionRequestType.R7CommandActionRequestShippingMode) {
                    Log.w("CONNECT", "Disconnecting in 1 second");
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                Log.e("CONNECT", "Unknown R7CommandTypeActionRequest command" + action);
                Log.d("CONNECT", e.toString());
            }
        } else if (commandType == CommandType.R7CommandTypeDeleteMessage) {
            Log.i("CONNECT", "R7CommandTypeDeleteMessage Response");
        } else if (commandType == CommandType.R7CommandTypeInternal || commandType == CommandType.R7CommandTypeGenericAlert) {
            if (connectionListener != null && connectionListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.get().onCommandReceived(commandType);
                    }
                });
            }
        } else if (commandType == CommandType.R7CommandTypeSerialDump) {
            if (connectionListener != null && connectionListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.get().onSerialDump(payload);
                    }
                });
            }
        } else if (commandType == CommandType.R7CommandTypeGetGprsConfig) {
            handleGprsConfig(payload);
        } else if (commandType == CommandType.R7CommandTypeSetGprsConfig) {
            if (settingsListener != null && settingsListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        settingsListener.get().onGprsConfigSet();
                    }
                });
            }
        } else if (commandType == CommandType.R7CommandTypeGetParameter) {
            // For GetParameter, the identifier is passed as the profile attribute number to
            // update, not as a message id.
            handleMessageFrame(messageIdentifier, payload);
        } else if (commandType == CommandType.R7CommandTypeSetParameter) {
            handleSetParameterResult(messageIdentifier, payload);
        } else if (commandType == CommandType.R7CommandTypeTrackerStatus) {
            handleTrackerStatus(payload);
        } else if (commandType == CommandType.R7CommandTypeGetLogListing) {
            handleLogListing(payload);
        } else if (commandType == CommandType.R7CommandTypeGetLogIndex) {
            handleLogIndex(payload);
        } else if (commandType == CommandType.R7CommandTypeGetLogSegment) {
            handleLogSegment(payload);
        } else {
            Log.w("CONNECT", "Unknown MR");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
// MESSAGING
///////////////////////////////////////////////////////////////////////////////////////////

    private void handleMessageFrame(short senderIndex, byte[] payload) {
        // Needs a flag byte and at least one data byte. Only a frame whose flag byte is 1 is
        // applied; other frames are dropped and not kept for later joining.
        if (payload.length >= 2) {
            ByteBuffer buf = ByteBuffer.wrap(payload);
            boolean last = buf.get() == 1;

            if (last) {
                byte[] data = new byte[payload.length - 1];
                buf.get(data);

                // The profile entry is looked up by the number passed in, and numbers the profile
                // does not know are ignored.
                final DeviceInfo aDeviceInfo = deviceProfile.fetchDevice(senderIndex);
                if (aDeviceInfo != null) {
                    // Process through the profile
                    deviceProfile.sendData(aDeviceInfo.getUuid(), data);

                    if (connectionListener != null && connectionListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.get().onDeviceInfoUpdated(aDeviceInfo);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Returns whether the UUID is a short (16-bit) one.
     *
     * @param uuid UUID object.
     * @return Whether the top 16 bits of the UUID are zero.
     */
    private boolean isShortUuid(UUID uuid) {
        // Example: 00001234-0000-0000-0000-0000000000d9 has zero top bits, so it counts as short,
        // and toShortUuid gives 0x00d9 = 217.
        return (uuid.getMostSignificantBits() >>> 48 & 0xFFFF) == 0;
    }

    /**
     * Takes the low 16 bits of a UUID.
     *
     * @param uuid UUID object.
     * @return Short UUID value.
     */
    private short toShortUuid(UUID uuid) {
        // Only the low 16 bits of the least significant half are kept; all other bits play no part
        // in the get-parameter request that readCharacteristic sends.
        return (short) (uuid.getLeastSignificantBits() & 0xFFFF);
    }

    /**
     * Deducts credit for send_length of a message, used to track it locally
     *
     * @param send_length Length of the message.
     */
    private void deductCredit(int send_length) {
        // Example: a balance of 10 and a length of 3 leave 7, while a balance of 5 and a length of
        // 7 leave 0 instead of a negative balance.
        if (creditBalance >= send_length) {
            int newBalance = creditBalance - send_length;
            saveCredit(newBalance < 0 ? 0 : newBalance);
        } else {
            saveCredit(0);
        }
    }

    private void initProfile(String firmwareString) {
        // The session is chosen from the device name and the firmware string. A null result is
        // reported to the listener as a Bluetooth error, and deviceProfile stays null.
        DeviceSession aProfile = DeviceSessionFactory.create(
                remoteDevice.getName(), firmwareString, this);
        if (aProfile != null) {
            deviceProfile = aProfile;

            // Every discovered characteristic UUID is passed to the new session's activate before
            // initialConnection runs.
            for (BluetoothGattCharacteristic aCharacteristic : discoveredCharacteristics) {
                deviceProfile.activate(aCharacteristic.getUuid());
            }
        } else {
            if (connectionListener != null && connectionListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.get().onError(DeviceError.R7DeviceErrorBluetoothError);
                    }
                });
            }
        }
    }

    /**
     * Splits an activation response at its 0xFF markers into the activation key, the activation
     * text and the credit.
     *
     * @param payload byte array representing the incoming activation response.
     * @return Returns true if at least two markers were found.
     */
    private boolean handleActivationMarker(byte[] payload) {
        Log.i("CONNECT", "AR - GOOD");
        // Collects the index of every 0xFF byte. The first five payload bytes form a header that
        // also carries the credit. Example: markers at 12 and 20 take the activation text from
        // bytes 5 to 11 and the key text from bytes 13 to 19.
        ArrayList<Integer> markerLocs = new ArrayList<Integer>();
        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == (byte) 0xFF) {
                markerLocs.add(i);
            }
        }
        if (markerLocs.size() < 2) {
            Log.i("CONNECT", "MARKER MISSMATCH");
            return false;
        }

        // The first marker must be at index 5 or later; otherwise the array allocation throws, and
        // onMessageReceived catches and logs the exception.
        int activationKeyLength = markerLocs.get(0) - 5;
        int markerLength = markerLocs.get(1) - markerLocs.get(0) - 1;
        byte[] primaryActivation = new byte[activationKeyLength];
        byte[] activationWithCredit = new byte[markerLength];
        byte[] markerByteArray = new byte[5];
        System.arraycopy(payload, 5, primaryActivation, 0, activationKeyLength);
        System.arraycopy(payload, markerLocs.get(0) + 1, activationWithCredit, 0, markerLength);
        System.arraycopy(payload, 0, markerByteArray, 0, 5);
        String marker = new String(activationWithCredit, Encodings.TEXT);
        final String activation = new String(primaryActivation, Encodings.TEXT);
        String creditString;
        // With a third marker, the credit text runs from just after it to two bytes before the
        // end. Example: a 40-byte payload with its third marker at 30 gives 40 - 30 - 3 = 7 bytes,
        // indexes 31 to 37. With only two markers the credit text is empty.
        if (markerLocs.size() == 3) {
            int activationKeyLength2 = markerLocs.get(2) - markerLocs.get(1) - 1;
            int creditLength = payload.length - markerLocs.get(2) - 3;
            byte[] secondaryActivation = new byte[activationKeyLength2];
            byte[] creditArr = new byte[creditLength];

            System.arraycopy(payload, markerLocs.get(1) + 1, secondaryActivation, 0, activationKeyLength2);
            System.arraycopy(payload, markerLocs.get(2) + 1, creditArr, 0, creditLength);
            creditString = new String(creditArr, Encodings.TEXT);
        } else {
            creditString = "";
        }

        // The text between the first two markers is stored as the activation key, and the text
        // before the first marker is stored as the activation text. The stored message id is reset
        // to 0.
        saveActivation(ActivationState.R7ActivationStateActivated, marker, activation, 0);

        // the first five bytes carry the credit
        handleCreditUpdate(markerByteArray);

        // activationKey is read when the posted callback runs, by which time saveActivation has
        // set it to the text between the first two markers.
        if (activationListener != null && activationListener.get() != null) {
            final String newCreditString = creditString;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    activationListener.get().onActivated(activationKey, newCreditString, activation);
                }
            });
        }

        return true;
    }

    private boolean handleCreditUpdate(byte[] payload) {
        Log.i("CONNECT", "doFrameworkCreditUpdate");
        // The first two bytes are zeroed in the caller's array before parsing, so the int read
        // from bytes 1 to 4 equals the 24-bit value in bytes 2 to 4. Example: 07 02 00 01 2C
        // becomes 00 00 00 01 2C, giving stats 0 and credit 300. At least five bytes are needed.
        payload[0] = 0;
        payload[1] = 0;
        final ByteBuffer bb = ByteBuffer.wrap(payload);
        byte stats = bb.get();
        int credit = bb.getInt();
        saveCredit(credit < 0 ? 0 : credit);
        return true;
    }

    /**
     * Handles messages from the ISU about activation failure.
     *
     * @param payload
     */
    private boolean handleActivationFailure(byte[] payload) {
        Log.i("CONNECT", "doFrameworkUnsuccessfulAppActivation");
        // Runs only while not yet activated, so a failure message cannot undo an existing
        // activation. Returning true has the message deleted.
        if (activationState != ActivationState.R7ActivationStateActivated) {
            clearActivation();
            if (activationListener != null && activationListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activationListener.get().onActivationFailed(ActivationError.R7ActivationErrorAuthentication);
                    }
                });
            }
        }
        return true;
    }

    /**
     * Handles messages from the ISU about activation incapable.
     *
     * @param payload
     */
    private boolean handleActivationIncapable(byte[] payload) {
        Log.i("CONNECT", "doFrameworkIncapableAppActivation");
        // Unlike the failure handler, this clears the activation in every state, including
        // Activated.
        clearActivation();
        if (activationListener != null && activationListener.get() != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    activationListener.get().onActivationFailed(ActivationError.R7ActivationErrorCapability);
                }
            });
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// CREDIT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Persists the credit, pushes update to callback
     *
     * @param data Credit balance to persist
     */
    private void saveCredit(final int data) {
        // Updates memory first, then preferences with a synchronous commit, then posts
        // onCreditUpdated with the same value.
        creditBalance = data;
        creditUpdateTime = new Date();

        SharedPreferences preferences = appContext.getSharedPreferences("uk.vallaren.connect", 0);
        SharedPreferences.Editor editor = preferences.edit();

        String creditKey = "R7_CRE_BAL_" + deviceId + "_" + hardwareIndex;
        String lastUpdateKey = "R7_CRE_UPD_" + deviceId + "_" + hardwareIndex;
        editor.putInt(creditKey, creditBalance);
        editor.putLong(lastUpdateKey, creditUpdateTime.getTime());
        editor.commit();

        if (connectionListener != null && connectionListener.get() != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.get().onCreditUpdated(data);
                }
            });
        }
    }

    private void handleTrackerStatus(byte[] data) {
        // Only a two-byte payload with a zero first byte is reported; anything else is dropped.
        if (data != null && data.length == 2) {
            final byte first = data[0];
            final byte second = data[1];
            if (first == 0) {
                if (connectionListener != null && connectionListener.get() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.get().onTrackerStatus(first, second);
                        }
                    });
                }
            }
        }
    }

    private void handleLogListing(byte[] data) {
        final ArrayList<String> logNames = ListFactory.create();
        // Entries are 4-byte big-endian numbers. A payload whose length is not a multiple of 4
        // gives an empty list, which is still delivered. Example: 00 00 00 07 gives 7.LOG, while
        // 40 00 00 01 is skipped.
        if (data.length % 4 == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            for (int i = 0; i < data.length; i += 4) {
                int logNumber = buffer.getInt();
                // entries with either of the two top bits set are skipped
                if ((0xc0000000 & logNumber) == 0) {
                    logNames.add(String.format("%d.LOG", Integer.valueOf(logNumber)));
                }
            }
        }
        if (logListener != null && logListener.get() != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    logListener.get().onLogListing(logNames);
                }
            });
        }
    }

    private void handleLogIndex(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Layout: a 13-byte file name, a status byte that must be 0, then 4-byte offsets. Each
        // entry's length is the next offset minus its own, so the last entry keeps length 0.
        // Example: offsets 0, 120 and 300 give entries 1, 2 and 3 with lengths 120, 180 and 0.
        byte[] nameBytes = new byte[13];
        buffer.get(nameBytes);
        if (buffer.get() == 0) {
            int indexLength = data.length - 13 - 1;
            final ArrayList<LogFileEntry> entries = ListFactory.create();
            // An index part that is not a multiple of 4 bytes yields an empty list, which is still
            // delivered as a successful index.
            if (indexLength % 4 == 0) {
                LogFileEntry previous = null;
                for (int i = 14; i < data.length; i += 4) {
                    int offset = buffer.getInt();
                    LogFileEntry entry = new LogFileEntry();
                    entry.setOffset(offset);
                    // The index counts from 1: data offset 14 is entry 1 and offset 18 is entry 2.
                    entry.setIndex(Integer.valueOf((int) ((i - 14) / 4.0) + 1));
                    entry.setLength(Integer.valueOf(0));
                    entry.setComplete(Boolean.valueOf(false));
                    entry.setFileName(new String(nameBytes, Encodings.RAW).trim());
                    // The display name is the first six characters of the trimmed file name.
                    entry.setDisplayName(entry.getFileName().substring(0, 6));
                    entries.add(entry);
                    if (previous != null) {
                        previous.setLength(Integer.valueOf(offset - previous.getOffset().intValue()));
                    }
                    previous = entry;
                }
            }
            if (logListener != null && logListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logListener.get().onLogIndex(entries);
                    }
                });
            }
        } else {
            if (logListener != null && logListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logListener.get().onLogError(LogFileError.R7LogFileErrorFileNotFound);
                    }
                });
            }
        }
    }

    private void handleLogSegment(byte[] data) {
        // The header is 13 name bytes, a 4-byte offset and a 4-byte length, 21 bytes in all, so at
        // least one more byte must follow. The declared length is checked against the remaining
        // bytes before copying.
        if (data != null && data.length > 21) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            byte[] nameBytes = new byte[13];
            buffer.get(nameBytes);
            final String fileName = new String(nameBytes, Encodings.RAW).trim();
            final int offset = buffer.getInt();
            final int segmentLength = buffer.getInt();
            if (segmentLength < 0 || segmentLength > buffer.remaining()) {
                Log.e("CONNECT", "Log segment length " + segmentLength + " exceeds data");
                return;
            }
            final byte[] segment = new byte[segmentLength];
            buffer.get(segment);
            if (logListener != null && logListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logListener.get().onLogSegment(fileName, Integer.valueOf(offset), segment);
                    }
                });
            }
        }
    }

    private void handleGprsConfig(byte[] data) {
        // Entries are read as key, length and value until the buffer ends. Example: 01 02 41 42
        // maps key 1 to the two bytes 41 42 as text. A repeated key keeps its later value.
        if (data.length >= 3) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            final HashMap<Integer, String> config = new HashMap<Integer, String>();
            // entries of [key, length, value]
            while (buffer.hasRemaining()) {
                byte key = buffer.get();
                byte length = buffer.get();
                byte[] value = new byte[length];
                buffer.get(value, 0, length);
                config.put((int) key, new String(value, Encodings.RAW));
            }
            if (settingsListener != null && settingsListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        settingsListener.get().onGprsConfigReceived(config);
                    }
                });
            }
        }
    }

    /**
     * Handles notifications that the connected device is sending us.
     *
     * @param payload
     */
    private void handleNotification(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        // The code is a big-endian 16-bit value. Each feature uses a pair of codes, and either
        // code of a pair triggers the same read.
        short notification = buffer.getShort();

        if (gattWriter != null) {
            if (notification == 11 || notification == 12) {
                Log.i("CONNECT", "REQ FIRM");
                gattWriter.read(firmwareChar);
            } else if (notification == 87 || notification == 88) {
                Log.i("CONNECT", "REQ IMEI");
                gattWriter.read(imeiChar);
            } else if (notification == 39 || notification == 40) {
                Log.i("CONNECT", "REQ LOCK");
                gattWriter.read(lockStateChar);
            } else if (notification == 83 || notification == 84) {
                Log.i("CONNECT", "REQ LOC");
                gattWriter.read(locationChar);
            } else if (notification == 106 || notification == 107) {
                gattWriter.read(batteryChar);
            } else if (notification == 15 || notification == 16) {
                Log.i("CONNECT", "REQ GPS");
                readCharacteristic(uuidGpsChar);
            } else if (notification == 19 || notification == 20) {
                Log.i("CONNECT", "REQ IRIDIUM");
                readCharacteristic(uuidIridiumChar);
            } else if (notification == 201 || notification == 202) {
                readCharacteristic(uuidGprsNotifyChar);
            } else if (notification == 217 || notification == 221 || notification == 225 || notification == 228 || notification == 231) {
                if (notification == 231) {
                    if (connectionListener != null && connectionListener.get() != null) {
                        Log.i("CONNECT", "GPRS NOTIFY");

                        readCharacteristic(deviceProfile.fetchDevice(217).getUuid());
                        readCharacteristic(deviceProfile.fetchDevice(221).getUuid());
                        readCharacteristic(deviceProfile.fetchDevice(225).getUuid());
                        readCharacteristic(deviceProfile.fetchDevice(228).getUuid());
                        readCharacteristic(deviceProfile.fetchDevice(231).getUuid());
                    }
                }
            } else if (notification > 255) {
                final DeviceInfo device = deviceProfile.fetchDevice(notification);
                if (device == null) {
                    Log.d("CONNECT", "Don't know attribute" + notification);
                    return;
                }

                readCharacteristic(device.getUuid());
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// GPS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void handlePosition(byte[] data) {
        Location location;

        // The profile's revised-position capability picks the decoder, and the decoded Location
        // goes to the listener as it is.
        if (CapabilityChecker.isSupported(deviceProfile, DeviceCapabilityType.DeviceCapabilityTypeRevisedPositionFormat)) {
            location = PositionDecoder.decodeRevised(data);
        } else {
            location = PositionDecoder.decodeLegacy(data);
        }

        if (connectionListener != null && connectionListener.get() != null) {
            final Location finalLocation = location;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.get().onPositionUpdated(finalLocation);
                }
            });
        }

    }

    private void initialConnection() {
        Log.i("CONNECT", "initialConnection");
        // Order matters here. The activation is loaded before anything is sent. The state becomes
        // Connected before sendStatusUpdates and requestBatteryUpdate, which check isConnected and
        // would otherwise report a state error.
        setConnectionTimeout(true);
        loadActivation();
        setConnectionState(ConnectionState.R7ConnectionStateConnected);
        fetchCreditIfNeeded();
        sendStatusUpdates();
        requestBatteryUpdate();
        // These reads go through gattWriter, not the frame queue. Reading the outbox now handles
        // any status already waiting in it by the same path as its indications.
        gattWriter.read(alertChar);
        gattWriter.read(outboxChar);
        gattWriter.read(profileChar);
        deviceProfile.onConnected();
        enableUsageTimeout();
        if (connectionListener != null && connectionListener.get() != null) {
            // Called directly instead of posted, since this code is reached from handler runnables
            // and already runs on the main thread.
            connectionListener.get().onConnected(deviceProfile, activationState, lockState);
        }
    }

    private void sendNextIfIdle() {
        // The sending flag keeps a second chain of writes from starting while a frame is in
        // flight.
        if (messageQueue != null && !messageQueue.sending) {
            sendNextFrame();
        }
    }

    private void sendNextFrame() {
        // The sending flag is set only when a frame is taken, but the usage timer restarts on
        // every call, whether or not a frame was written.
        final QueuedFrame frame = messageQueue.poll();
        Boolean sending = true;
        if (frame != null) {
            messageQueue.sending = sending;
            gattWriter.write(writeChar, frame.getData());
            // File segments report progress to the file listener and finish when the frame index
            // equals the count. Other frames report progress only when they carry a message id.
            if (frame.getCommandType() == CommandType.R7CommandTypeSendFileSegment) {
                if (fileListener != null && fileListener.get() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fileListener.get().onFileProgress(frame.getIndex(), frame.getCount());
                        }
                    });
                }
                if (frame.getIndex() == frame.getCount()) {
                    if (fileListener != null && fileListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fileListener.get().onFileSent();
                            }
                        });
                    }
                }
            } else if (frame.getMessageId() != 0) {
                if (messageListener != null && messageListener.get() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            messageListener.get().onMessageProgress(frame.getMessageId(), frame.getIndex(), frame.getCount());
                        }
                    });
                }
                if (frame.getIndex() == frame.getCount()) {
                    if (messageListener != null && messageListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                messageListener.get().onMessageSent(frame.getMessageId());
                            }
                        });
                    }
                }
            }
        }
        resetUsageTimeout(sending);
    }

    private void reportStateError() {
        // Posted, so the listener sees the error after the calling code has finished.
        if (connectionListener != null && connectionListener.get() != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.get().onError(DeviceError.R7DeviceErrorStateError);
                }
            });
        }
    }

    private long randomDeviceId() {
        // Gives a value from 0 up to 2^40 - 2, which fits the 5-byte id field of the frames.
        // connect stores it per device address.
        return Double.valueOf(new Random().nextDouble() * (Math.pow(2.0, 40.0) - 1.0)).longValue();
    }

    public static R7DeviceManager getInstance() {
        if (instance == null) {
            // initialize must run first.
            throw new RuntimeException();
        }
        return instance;
    }

    public int countFrames(byte[] data) {
        // Example: 120 bytes count as ceil(2.4) = 3 frames, and 0 bytes as 0.
        return (int) Math.ceil(data.length / 50.0F);
    }

    public void disconnect() {
        // Closes gatt, drops every handle and queue, cancels the usage timer and sets the state to
        // Idle. connect is accepted again only after a scan or stopScan, or startRegistered, moves
        // the state to Discovering or Ready.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        firmwareChar = null;
        nameChar = null;
        profileChar = null;
        writeChar = null;
        receiveChar = null;
        alertChar = null;
        outboxChar = null;
        imeiChar = null;
        lockStateChar = null;
        locationChar = null;
        batteryChar = null;
        notifyChar = null;
        gprsNotifyChar = null;
        gpsChar = null;
        mailboxChar = null;
        remoteDevice = null;
        gatt = null;
        deviceProfile = null;
        deviceName = null;
        lockState = LockState.R7LockStateLocked;
        discoveredCharacteristics.clear();
        messageQueue = null;
        frameAssembler = null;
        gattWriter = null;
        resetUsageTimeout(false);
        setConnectionState(ConnectionState.R7ConnectionStateIdle);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null && connectionListener.get() != null) {
                    // onDisconnected is posted after the Idle state notifications.
                    connectionListener.get().onDisconnected();
                }
            }
        });
    }

    public void consumeCredit(int amount) {
        // Zero or negative amounts leave the balance unchanged.
        if (amount > 0) {
            deductCredit(amount);
        }
    }

    public void startScan(Boolean reportAll) {
        // The Discovering state is posted to listeners before scanning starts. The same callback
        // object serves as the scan callback.
        scanAllDevices = reportAll;
        setConnectionState(ConnectionState.R7ConnectionStateDiscovering);
        scannedDevices.clear();
        bluetoothAdapter.startLeScan(gattCallback);
    }

    public void connect(final String address) {
        ConnectionState state = connectionState;
        // Calls in any other state, including while connecting or connected, are ignored.
        if (state == ConnectionState.R7ConnectionStateReady || state == ConnectionState.R7ConnectionStateDiscovering) {
            stopScan();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("CONNECT", "CONNECTING");
                    setConnectionState(ConnectionState.R7ConnectionStateConnecting);
                    SharedPreferences preferences = appContext.getSharedPreferences("uk.vallaren.connect", 0);
                    String macKey = "R7_MAC_" + address;
                    // A stored id of 0 counts as absent and is replaced, so the id for an address
                    // stays the same once it is positive.
                    if (preferences.contains(macKey) && preferences.getLong(macKey, 0L) > 0L) {
                        deviceId = preferences.getLong(macKey, 0L);
                        Log.d("CONNECT", "ID GOT " + deviceId);
                    } else {
                        SharedPreferences.Editor editor = preferences.edit();
                        deviceId = randomDeviceId();
                        editor.putLong(macKey, deviceId);
                        editor.commit();
                        Log.d("CONNECT", "ID MDE " + deviceId);
                    }
                    // The readiness flags are cleared before the GATT connection starts, so reads
                    // from an earlier link cannot complete initialization.
                    initialized = false;
                    firmwareReady = false;
                    markerReady = false;
                    gpsReady = false;
                    remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                    // autoConnect is false. gattWriter and the queues are created right after, and
                    // because this code runs on the handler, the callbacks that gattCallback posts
                    // run only after they exist.
                    gatt = remoteDevice.connectGatt(appContext, false, gattCallback);
                    refreshGatt(gatt);
                    gattWriter = new GattQueue(gatt);
                    messageQueue = new FrameQueue();
                    frameAssembler = new FrameAssembler();
                }
            });
        }
    }

    public void readCharacteristic(UUID uuid) {
        if (connectionState == ConnectionState.R7ConnectionStateConnected) {
            // 128-bit UUIDs are read directly if a discovered characteristic has that UUID;
            // otherwise the call does nothing. Short UUIDs go through the get-parameter command
            // when the profile supports it. Any other case, including not being connected, reports
            // a state error.
            if (!isShortUuid(uuid)) {
                for (BluetoothGattCharacteristic characteristic : discoveredCharacteristics) {
                    if (characteristic.getUuid().equals(uuid)) {
                        gattWriter.read(characteristic);
                        return;
                    }
                }
                return;
            }
            if (CapabilityChecker.isSupported(deviceProfile, DeviceCapabilityType.DeviceCapabilityTypeGetSetParameters)) {
                sendGetParameter(toShortUuid(uuid));
                return;
            }
        }
        reportStateError();
    }

    public void enableUsageTimeout() {
        // Clears the disabled flag and arms a fresh two-minute timer.
        Log.w("CONNECT", "enableUsageTimeout");
        usageTimeoutDisabled = false;
        resetUsageTimeout(true);
    }

    public void disconnectOnThreshold(int value) {
        // Values below 20 are ignored, so 20 disconnects and 19 does not.
        if (value >= 20 && !usageTimeoutDisabled) {
            disconnect();
        }
    }

    public void registerApplication(String key) {
        short index = -1;
        if (key != null) {
            // Example: a key equal to the third table entry, in any letter case, gives index 2. A
            // null or unmatched key throws.
            for (int i = 0; i < hardwareHashes.length; i++) {
                if (hardwareHashes[i].equalsIgnoreCase(key)) {
                    index = (short) i;
                    break;
                }
            }
        }
        if (index == -1) {
            throw new RuntimeException();
        }
        startRegistered(index);
    }

    /**
     * What a registered application begins with; reached only through registerApplication's key
     * check.
     *
     * @param index The application index the key stands at.
     */
    void startRegistered(short index) {
        // A new queue, assembler and characteristic list are created here. The state becomes
        // Ready, with onReady, only when the adapter exists and is enabled; otherwise it becomes
        // Off and onReady is not called.
        hardwareIndex = index;
        discoveredCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        messageQueue = new FrameQueue();
        frameAssembler = new FrameAssembler();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            setConnectionState(ConnectionState.R7ConnectionStateReady);
            if (connectionListener != null && connectionListener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.get().onReady();
                    }
                });
            }
        } else {
            setConnectionState(ConnectionState.R7ConnectionStateOff);
        }
    }

    /**
     * Parses a complete frame received from the device and routes it by its application index.
     *
     * @param message The assembled frame.
     */
    public void onMessageReceived(byte[] message) {
        if (message != null && message.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(message);
            // Frame layout: a 2-byte length counting the bytes after it, a 1-byte command type, a
            // 5-byte sender id, a 1-byte application index and a 2-byte message identifier, with
            // the payload from offset 11.
            int length = buffer.getShort();
            byte type = buffer.get();

            // 5 bytes, big endian, into one long value
            long senderId = 0;
            for (int i = 0; i < 5; ++i) {
                senderId <<= 8;
                senderId |= (buffer.get() & 0xff);
            }

            short senderIndex = (short) buffer.get();
            short messageIdentifier = buffer.getShort();

            // Accepted: this sender id with this application's index or index 0, or index -1 from
            // any sender id, since && binds tighter than ||.
            if (senderId == deviceId && (senderIndex == hardwareIndex || senderIndex == 0) || senderIndex == -1) {
                try {
                    // The type byte is a CommandType ordinal. An unknown value throws and is
                    // caught below, like any parsing error raised in the handlers.
                    CommandType commandType = CommandType.values()[type];
                    if (senderIndex == 0) {
                        // Example: a 14-byte frame has length 12, so 12 + 2 - 11 = 3 payload bytes
                        // at offsets 11 to 13, running to the end of the frame.
                        length += 2;
                        int payloadLength = length - 11;
                        byte[] payload = new byte[payloadLength];
                        System.arraycopy(message, 11, payload, 0, payloadLength);
                        handleGetNextMessage(messageIdentifier, commandType, payload);
                    } else if (senderIndex == -1) {
                        // Here the payload is length - 11 bytes and leaves out the final two bytes
                        // of the frame. A frame with length below 12 gets an empty payload.
                        if (length >= 12) {
                            int payloadLength = length - 11;
                            byte[] payload = new byte[payloadLength];
                            System.arraycopy(message, 11, payload, 0, payloadLength);
                            handleCommandError(messageIdentifier, commandType, payload);
                        } else {
                            handleCommandError(messageIdentifier, commandType, new byte[0]);
                        }
                    } else {
                        // A reply to this application with length below 12 keeps the whole frame
                        // as its payload.
                        byte[] payload = message.clone();
                        if (commandType != CommandType.R7CommandTypeGetGprsConfig
                                && commandType != CommandType.R7CommandTypeGetLogListing
                                && commandType != CommandType.R7CommandTypeGetLogIndex
                                && commandType != CommandType.R7CommandTypeGetLogSegment
                                && commandType != CommandType.R7CommandTypeTrackerStatus) {
                            // For length 12 and above, length + 2 - 11 - 2 leaves out the final
                            // two bytes, as for index -1.
                            if (length >= 12) {
                                length += 2;
                                int payloadLength = length - 11 - 2;
                                payload = new byte[payloadLength];
                                System.arraycopy(message, 11, payload, 0, payloadLength);
                            }
                        } else {
                            // these responses carry their data from offset 9, without an identifier
                            length += 2;
                            // Example: length 20 gives 20 + 2 - 9 - 2 = 11 bytes at offsets 9 to
                            // 19. The identifier is zeroed because its bytes are part of this
                            // payload.
                            int payloadLength = length - 9 - 2;
                            payload = new byte[payloadLength];
                            System.arraycopy(message, 9, payload, 0, payloadLength);
                            messageIdentifier = 0;
                        }
                        handleCommandResponse(messageIdentifier, commandType, payload);
                    }
                } catch (Exception e) {
                    Log.e("CONNECT", "Error with processCommand");
                    e.printStackTrace();
                }
            } else {
                Log.w("CONNECT", "TCINFM - " + senderIndex + " on " + senderId + " [ID: " + hardwareIndex + " on " + deviceId + "]");
            }
        } else {
            Log.e("CONNECT", "NO MSG");
        }
    }

    public short randomShort() {
        // Scales a double in [0, 1) to below 65535 and narrows it. Values of 32768 and above wrap
        // to negative; for example, 40000 becomes -25536.
        return Double.valueOf(new Random().nextDouble() * (Math.pow(2.0, 16.0) - 1.0)).shortValue();
    }

    public Context getContext() {
        return appContext;
    }

    public Boolean isActivated() {
        return activationState == ActivationState.R7ActivationStateActivated;
    }

    public Boolean isConnected() {
        return connectionState == ConnectionState.R7ConnectionStateConnected;
    }

    public Boolean hasMailboxFlag() {
        if (mailboxChar != null) {
            byte[] value = mailboxChar.getValue();
            // Only bit 0 of the first byte counts; the other bits are ignored.
            if (value != null && (value[0] & 1) == 1) {
                return true;
            }
        }
        return false;
    }

    public Boolean hasPendingFlag() {
        if (profileChar != null) {
            byte[] value = profileChar.getValue();
            // Same bit test as hasMailboxFlag, applied to the profile characteristic read in
            // initialConnection.
            if (value != null && (value[0] & 1) == 1) {
                return true;
            }
        }
        return false;
    }

    public Boolean hasGpsFlag() {
        if (isConnected()) {
            if (gpsChar != null) {
                byte[] value = gpsChar.getValue();
                // Unlike the other flags, the whole first byte must equal 1, and the link must be
                // connected.
                if (value != null && value[0] == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public void requestBatteryUpdate() {
        if (isConnected()) {
            // The battery level arrives later through batteryChar. The GPRS notify characteristic
            // is read in the same step when the device has it.
            sendMessageBatch(new ActionRequestCommand(deviceId, hardwareIndex, CommandActionRequestType.R7CommandActionRequestTypeBatteryUpdate));
            if (gprsNotifyChar != null) {
                gattWriter.read(gprsNotifyChar);
            }
        } else {
            reportStateError();
        }
    }

    public void fetchCredit() {
        // Only activated applications query the service. The request carries the activation key,
        // the device id, a fixed v value and the OS release.
        if (isActivated()) {
            String url = Uri.parse("https://service.example/Credit?").buildUpon()
                    .appendQueryParameter("key", String.valueOf(activationKey)).appendQueryParameter("mac", String.valueOf(deviceId))
                    .appendQueryParameter("v", "1.4.3").appendQueryParameter("o", Build.VERSION.RELEASE).build()
                    .toString();
            WebRequests.getInstance(appContext).requestJson(url, new RequestCallbacks.ResultListener() {
                @Override
                public void onResult(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject object) {
                    // A credit balance is saved clamped at zero. A desist entry, whatever its
                    // value, clears an active activation.
                    if (object.has("creditBalance")) {
                        try {
                            int credit = object.getInt("creditBalance");
                            saveCredit(credit < 0 ? 0 : credit);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (object.has("desist")) {
                        handleDesistActivation(ActivationDesistStatus.R7ActivationDesistStatusNoActivation);
                    }
                }
            }, null);
        }
    }

    public void checkMailbox() {
        if (isConnected()) {
            // Each mailbox check charges one credit locally, whatever the device later finds.
            sendMessageBatch(new ActionRequestCommand(deviceId, hardwareIndex, CommandActionRequestType.R7CommandActionRequestTypeMailboxCheck));
            consumeCredit(1);
        } else {
            reportStateError();
        }
    }

    public void startDiscovery() {
        startScan(Boolean.valueOf(false));
    }

    public void stopScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(gattCallback);
        }
        // The state returns to Ready, so connect is accepted, only when the adapter is on;
        // otherwise it becomes Idle.
        setConnectionState(bluetoothAdapter != null && bluetoothAdapter.isEnabled() ? ConnectionState.R7ConnectionStateReady : ConnectionState.R7ConnectionStateIdle);
    }

    /**
     * One object serves as both the GATT callback for the connection and the LE scan callback.
     */
    class GattCallback extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

        private GattCallback() {
        }

        private Boolean isSupportedDevice(BluetoothDevice device) {
            // A device qualifies only if it has a non-empty name and an address starting with one
            // of five fixed prefixes.
            return !Strings.isNullOrEmpty(device.getName()) && !Strings.isNullOrEmpty(device.getAddress()) && (device.getAddress().startsWith("00:07:80")
                    || device.getAddress().startsWith("88:6B:0F") || device.getAddress().startsWith("CC:CC:CC")
                    || device.getAddress().startsWith("68:0A:E2") || device.getAddress().startsWith("84:71:27"));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Posting keeps change handling in order with reads and writes. The notify
            // characteristic goes to handleNotification, and every other change goes to
            // handleCharacteristicData.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (notifyChar != null && characteristic.equals(notifyChar)) {
                        handleNotification(notifyChar.getValue());
                    } else {
                        handleCharacteristicData(characteristic, characteristic.getValue());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On success, gattWriter is told before the value is handled. A failed read is
                    // only logged.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (gattWriter != null) {
                            gattWriter.completeOperation();
                        }
                        handleCharacteristicData(characteristic, characteristic.getValue());
                    } else {
                        Log.e("CONNECT", "onCharacteristicRead error " + status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Within a batch, each confirmed write sends the next frame. After an
                    // end-of-batch frame, writing waits for the reply on the receive
                    // characteristic instead. completeOperation runs for every write, successful
                    // or not.
                    if (status == BluetoothGatt.GATT_SUCCESS && writeChar != null && characteristic.equals(writeChar)
                            && (messageQueue.current == null || !messageQueue.current.isEndOfBatch())) {
                        sendNextFrame();
                    }
                    if (gattWriter != null) {
                        gattWriter.completeOperation();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Log.e("CONNECT", "OCSC");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("CONNECT", "onConnectionStateChange - status: " + status + " - new state: " + newState);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // 2 and 0 are BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED.
                        // Intermediate states are ignored, and any status other than success tears
                        // the link down.
                        if (newState == 2) {
                            Log.i("CONNECT", "Connected");
                            deviceName = gatt.getDevice().getName();
                            gatt.discoverServices();
                            return;
                        }
                        if (newState != 0) {
                            return;
                        }
                        Log.i("CONNECT", "Disconnected");
                    } else {
                        Log.i("CONNECT", "ERROR OF SORTS");
                    }
                    disconnect();
                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Not posted to the handler. Descriptor reads only produce a log line and are not
            // reported to gattWriter.
            Log.d("CONNECT", "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each descriptor write result is reported to gattWriter, as read and write
                    // results are.
                    Log.d("CONNECT", "onDescriptorWrite " + status);
                    if (gattWriter != null) {
                        gattWriter.completeOperation();
                    }
                }
            });
        }

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Not posted to the handler, so scannedDevices is updated on the scan callback's own
            // thread; only the listener calls are posted.
            if (isSupportedDevice(device)) {
                if (!scannedDevices.contains(device)) {
                    scannedDevices.add(device);
                    if (scanListener != null && scanListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scanListener.get().onDeviceDiscovered(device.getAddress(), device.getName());
                            }
                        });
                    }
                } else if (scanAllDevices) {
                    if (scanListener != null && scanListener.get() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scanListener.get().onDeviceUpdated(device.getAddress(), device.getName(), rssi);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Handles are matched by UUID across all services. The receive and outbox
                    // characteristics are subscribed with indications, and the notify and alert
                    // characteristics with notifications.
                    for (BluetoothGattService service : gatt.getServices()) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().equals(uuidReceiveChar)) {
                                receiveChar = characteristic;
                                gattWriter.setIndication(receiveChar, true);
                            }
                            if (characteristic.getUuid().equals(uuidOutboxChar)) {
                                outboxChar = characteristic;
                                gattWriter.setIndication(outboxChar, true);
                            }
                            if (characteristic.getUuid().equals(uuidNotifyChar)) {
                                notifyChar = characteristic;
                                gattWriter.setNotification(notifyChar, Boolean.valueOf(true));
                            }
                            if (characteristic.getUuid().equals(uuidAlertChar)) {
                                alertChar = characteristic;
                                gattWriter.setNotification(alertChar, Boolean.valueOf(true));
                            }
                            if (characteristic.getUuid().equals(uuidLockStateChar)) {
                                lockStateChar = characteristic;
                            }
                            if (characteristic.getUuid().equals(uuidLocationChar)) {
                                locationChar = characteristic;
                            }
                            if (characteristic.getUuid().equals(uuidFirmwareChar)) {
                                firmwareChar = characteristic;
                            }
                            if (characteristic.getUuid().equals(uuidNameChar)) {
                                nameChar = characteristic;
                            }
                            if (characteristic.getUuid().equals(uuidProfileChar)) {
                                profileChar = characteristic;
                            }
                            if (characteristic.getUuid().equals(uuidWriteChar)) {
                                writeChar = characteristic;
                            }
                            if (characteristic.getUuid().equals(uuidImeiChar)) {
                                imeiChar = characteristic;
                            }
                            if (characteristic.getUuid().equals(uuidBatteryChar)) {
                                batteryChar = characteristic;
                            }
                            if (characteristic.getUuid().equals(uuidGprsNotifyChar)) {
                                gprsNotifyChar = characteristic;
                            }
                            // These two reads feed the gpsReady and markerReady checks in
                            // initializeIfReady.
                            if (characteristic.getUuid().equals(uuidMailboxChar)) {
                                gpsChar = characteristic;
                                gattWriter.read(gpsChar);
                            }
                            if (characteristic.getUuid().equals(uuidMailboxReadyChar)) {
                                mailboxChar = characteristic;
                                gattWriter.read(mailboxChar);
                            }
                            // Every characteristic is kept, matched or not, for initProfile and
                            // readCharacteristic.
                            discoveredCharacteristics.add(characteristic);
                        }
                    }
                    // The firmware read is queued last, and its result sets firmwareReady. Without
                    // a firmware characteristic, firmwareReady stays false and initializeIfReady
                    // never builds a session.
                    if (firmwareChar != null) {
                        gattWriter.read(firmwareChar);
                    }
                }
            });
        }
    }
}

/*
 * Estimates device orientation with a complementary filter. Accelerometer plus magnetometer
 * readings give absolute angles in accelMagOrientation, and gyroscope events integrate small
 * rotations into rotationMatrix and orientation. A Timer task, first after 1 s and then every 30
 * ms, blends 98% gyro angles with about 2% absolute angles, rebuilds rotationMatrix from the blend
 * and publishes it in degrees. onGyroscope and the timer task synchronize on the instance; the
 * accelerometer and magnetometer updates do not. Gyro integration waits until absolute angles
 * exist, and stopTimer ends the timer.
 */
package com.lornevex.android.apps.movement;

import android.hardware.SensorManager;

import java.util.Timer;
import java.util.TimerTask;

public class OrientationTracker {
   private static final String TAG = MovementService.TAG;
   private float heading = 0.0F;
   /**
    * Copy of the latest gyroscope rates, read by integrateGyro.
    */
   private float[] gyro = new float[3];
   /**
    * Row-major 3x3 matrix that starts as the identity; onGyroscope multiplies rotations into it,
    * and the timer task replaces it.
    */
   private float[] rotationMatrix;
   /**
    * Gyro-derived azimuth, pitch and roll in radians; the timer task overwrites these with the
    * blended angles.
    */
   private float[] orientation;
   private float[] magnetic;        // 磁场数据
   private float[] accel;           // 加速度数据
   /**
    * Absolute angles in radians, updated only when getRotationMatrix succeeds.
    */
   private float[] accelMagOrientation;
   private float[] smoothed;        // 平滑后的数据
   /**
    * Zero means no gyroscope timestamp has been seen yet, so the first event only records its
    * time.
    */
   private long lastTimestamp;      // 上一次更新的时间戳
   private boolean accelMagReady;
   /**
    * Replaced by a new array on each blend, so a caller holding the old array keeps the old
    * values.
    */
   private double[] anglesDegrees;  // 当前角度
   private float[] rotationVector;
   /**
    * True until the first gyroscope event after accelMagReady seeds rotationMatrix from the
    * absolute angles.
    */
   private boolean firstSample;
   private java.util.Timer timer;
   /**
    * Converts nanoseconds to seconds.
    */
   private static final float INVERSE_NS2S = 1.0E-9F;

   public OrientationTracker() {
      this.rotationMatrix = new float[9];
      this.orientation = new float[3];
      this.magnetic = new float[3];
      this.accel = new float[3];
      this.accelMagOrientation = new float[3];
      this.smoothed = new float[3];
      this.anglesDegrees = new double[3];
      this.rotationVector = new float[9];
      this.firstSample = true;
      this.timer  = new Timer();

      orientation[0] = 0.0F;
      orientation[1] = 0.0F;
      orientation[2] = 0.0F;

      rotationMatrix[0] = 1.0F;
      rotationMatrix[1] = 0.0F;
      rotationMatrix[2] = 0.0F;
      rotationMatrix[3] = 0.0F;
      rotationMatrix[4] = 1.0F;
      rotationMatrix[5] = 0.0F;
      rotationMatrix[6] = 0.0F;
      rotationMatrix[7] = 0.0F;
      rotationMatrix[8] = 1.0F;

      // The task runs at a fixed rate on the Timer's own thread: 1000 ms after construction, then
      // every 30 ms.
      this.timer.scheduleAtFixedRate(new OrientationTracker.OrientationSmoother(), 1000L, 30L);
   }

   /**
    * Writes a quaternion [x, y, z, w] for a turn about the rate vector's axis, using the sine and
    * cosine of magnitude times interval. For rates (0, 0, 2) rad/s and interval 0.01 this gives
    * about (0, 0, 0.02, 0.9998). At a magnitude of 1e-9 or less the axis stays zero, giving about
    * (0, 0, 0, 1).
    */
   private void integrateGyro(float[] GyroSensorValues, float[] deltaQuaternion, float interval) {
      float[] normAxis = new float[3];
      float sigma = (float)Math.sqrt((double)(GyroSensorValues[0] * GyroSensorValues[0] + GyroSensorValues[1] * GyroSensorValues[1] + GyroSensorValues[2] * GyroSensorValues[2]));
      if (sigma > 1.0E-9F) {
         normAxis[0] = GyroSensorValues[0] / sigma;
         normAxis[1] = GyroSensorValues[1] / sigma;
         normAxis[2] = GyroSensorValues[2] / sigma;
      }

      double angle = (double)(sigma * interval);
      float sinAngle = (float)Math.sin(angle);
      float cosAngle = (float)Math.cos(angle);
      deltaQuaternion[0] = normAxis[0] * sinAngle;
      deltaQuaternion[1] = normAxis[1] * sinAngle;
      deltaQuaternion[2] = sinAngle * normAxis[2];
      deltaQuaternion[3] = cosAngle;
   }

   /**
    * Row-major 3x3 product left times right; neither input is modified.
    */
   private float[] multiplyMatrices(float[] left, float[] right) {
      float[] product = new float[9];
      product[0] = left[0] * right[0] + left[1] * right[3] + left[2] * right[6];
      product[1] = left[0] * right[1] + left[1] * right[4] + left[2] * right[7];
      product[2] = left[0] * right[2] + left[1] * right[5] + left[2] * right[8];
      product[3] = left[3] * right[0] + left[4] * right[3] + left[5] * right[6];
      product[4] = left[3] * right[1] + left[4] * right[4] + left[5] * right[7];
      product[5] = left[3] * right[2] + left[4] * right[5] + left[5] * right[8];
      product[6] = left[6] * right[0] + left[7] * right[3] + left[8] * right[6];
      product[7] = left[6] * right[1] + left[7] * right[4] + left[8] * right[7];
      product[8] = left[6] * right[2] + left[7] * right[5] + left[8] * right[8];
      return product;
   }

   /**
    * Builds rotations about x from eulerAngles[1], about y from eulerAngles[2] and about z from
    * eulerAngles[0], each from its sine and cosine. It returns Z × (X × Y) in row-major order;
    * changing the multiplication order changes the result.
    */
   private float[] eulerToMatrix(float[] eulerAngles) {
      float[] xRotation = new float[9];
      float[] yRotation = new float[9];
      float[] zRotation = new float[9];
      float pitch = (float)Math.sin((double)eulerAngles[1]);
      float cosXAngle = (float)Math.cos((double)eulerAngles[1]);
      float roll = (float)Math.sin((double)eulerAngles[2]);
      float cosYAngle = (float)Math.cos((double)eulerAngles[2]);
      float yaw = (float)Math.sin((double)eulerAngles[0]);
      float cosZAngle = (float)Math.cos((double)eulerAngles[0]);
      xRotation[0] = 1.0F;
      xRotation[1] = 0.0F;
      xRotation[2] = 0.0F;
      xRotation[3] = 0.0F;
      xRotation[4] = cosXAngle;
      xRotation[5] = pitch;
      xRotation[6] = 0.0F;
      xRotation[7] = -pitch;
      xRotation[8] = cosXAngle;
      yRotation[0] = cosYAngle;
      yRotation[1] = 0.0F;
      yRotation[2] = roll;
      yRotation[3] = 0.0F;
      yRotation[4] = 1.0F;
      yRotation[5] = 0.0F;
      yRotation[6] = -roll;
      yRotation[7] = 0.0F;
      yRotation[8] = cosYAngle;
      zRotation[0] = cosZAngle;
      zRotation[1] = yaw;
      zRotation[2] = 0.0F;
      zRotation[3] = -yaw;
      zRotation[4] = cosZAngle;
      zRotation[5] = 0.0F;
      zRotation[6] = 0.0F;
      zRotation[7] = 0.0F;
      zRotation[8] = 1.0F;
      return this.multiplyMatrices(zRotation, this.multiplyMatrices(xRotation, yRotation));
   }

   /**
    * Azimuth in degrees from the latest blend, returned as a float.
    */
   public float getYawDegrees() {
      return (float)this.anglesDegrees[0];
   }

   /**
    * Combines these values with whichever magnetometer reading was stored last.
    */
   public void updateAccelerometer(float[] sensVec) {
      System.arraycopy(sensVec, 0, this.accel, 0, 3);
      // Writes a 3x3 matrix into the 9-element rotationVector; when this returns false, accelMagOrientation
      // keeps its previous angles.
      if (SensorManager.getRotationMatrix(this.rotationVector, null, this.accel, this.magnetic)) {
         SensorManager.getOrientation(this.rotationVector, this.accelMagOrientation);
         this.accelMagReady = true;
      }
   }


   /**
    * Ignored until accelMagReady is set. On the first call after that, lastTimestamp is 0, so the
    * quaternion stays all zeros. getRotationMatrixFromVector turns that into the identity, so only
    * the timestamp is recorded.
    */
   public synchronized void onGyroscope(float[] gyroscope, long timeStamp) {
      if (this.accelMagOrientation == null || !this.accelMagReady) {
         return;
      }

      // 首次初始化
      if (this.firstSample) {
         float[] eulerMatrix = this.eulerToMatrix(this.accelMagOrientation);
         float[] accelOrientation = new float[3];
         SensorManager.getOrientation(eulerMatrix, accelOrientation);
         // Seeds rotationMatrix by multiplying in the matrix built from the absolute angles.
         this.rotationMatrix = this.multiplyMatrices(this.rotationMatrix, eulerMatrix);
         this.firstSample = false;
      }

      float[] deltaRotationMatrix = new float[9];
      float[] deltaRotationVector = new float[4]; // 四元数结果

      if (this.lastTimestamp != 0) {
         System.arraycopy(gyroscope, 0, this.gyro, 0, 3);

         // Half the elapsed seconds, because a quaternion holds the sine and cosine of half the
         // turn. Nanosecond stamps 20 ms apart give 20,000,000 × 1e-9 / 2 = 0.01.
         float dT = (timeStamp - this.lastTimestamp) * INVERSE_NS2S / 2.0f;

         this.integrateGyro(this.gyro, deltaRotationVector, dT);
      }

      this.lastTimestamp = timeStamp;

      // 计算旋转矩阵
      SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaRotationVector);

      // 更新姿态
      this.rotationMatrix = this.multiplyMatrices(this.rotationMatrix, deltaRotationMatrix);

      // 计算方向
      SensorManager.getOrientation(this.rotationMatrix, this.orientation);
   }

   /**
    * Only stores the values; they take effect at the next updateAccelerometer call.
    */
   public void updateMagnetometer(float[] sensVec) {
      System.arraycopy(sensVec, 0, this.magnetic, 0, 3);
   }


   public double[] getAnglesDegrees() {
      return this.anglesDegrees;
   }

   public float getHeading() {
      return this.heading;
   }

   /**
    * anglesDegrees is allocated in the constructor and only ever replaced by new arrays, so this
    * is true from construction on.
    */
   public boolean hasAngles() {
      return this.anglesDegrees != null;
   }

   /**
    * A cancelled Timer cannot schedule again, so blending stays off for this instance afterwards.
    */
   public void stopTimer() {
      this.timer.cancel();
   }

   /**
    * Periodically blends the gyroscope orientation with the
    * accelerometer/magnetometer orientation.
    */
   class OrientationSmoother extends TimerTask {
      public void run() {
         // Requires MovementService.getInstance() to be set, since it is dereferenced on every
         // run; nothing is blended while the sensors are off.
         if (!MovementService.getInstance().isSensing()) {
            return;
         }

         // Uses the same lock as onGyroscope, so a blend never interleaves with a gyro update.
         synchronized (OrientationTracker.this) {

         // 平滑角度
         if (OrientationTracker.this.orientation[0] < -1.5707963267948966D
                 && OrientationTracker.this.accelMagOrientation[0] > 0.0F) {
            // When the angles straddle ±π (one below −π/2, the other positive), one is shifted by
            // 2π before blending and the result wrapped back. For example, orientation −3.1 and
            // accelMagOrientation 3.1 give 3.18 − 2π ≈ −3.10 instead of −2.98.
            OrientationTracker.this.smoothed[0] =
                    (float)((OrientationTracker.this.orientation[0]
                            + 2.0D * Math.PI) * 0.98F + 0.01999998F * OrientationTracker.this.accelMagOrientation[0]);
            OrientationTracker.this.smoothed[0] -=
                    OrientationTracker.this.smoothed[0] > Math.PI ? 2.0D * Math.PI : 0.0D;
         } else if (OrientationTracker.this.accelMagOrientation[0] < -1.5707963267948966D
                 && OrientationTracker.this.orientation[0] > 0.0F) {
            // Mirror case: orientation 3.1 and accelMagOrientation -3.1 give 3.1 × 0.98 + 0.02 ×
            // 3.183 ≈ 3.10, rather than the 2.98 of a plain blend.
            OrientationTracker.this.smoothed[0] =
                    (float)(OrientationTracker.this.orientation[0] * 0.98F
                            + 0.01999998F * (OrientationTracker.this.accelMagOrientation[0] + 2.0D * Math.PI));
            OrientationTracker.this.smoothed[0] -=
                    OrientationTracker.this.smoothed[0] > Math.PI ? 2.0D * Math.PI : 0.0D;
         } else {
            // Without wrap-around the weights apply directly: orientation 1.0 and
            // accelMagOrientation 0.5 give 0.98 + 0.01 = 0.99.
            OrientationTracker.this.smoothed[0] = OrientationTracker.this.orientation[0] * 0.98F
                    + 0.01999998F * OrientationTracker.this.accelMagOrientation[0];
         }

         // 平滑俯仰角
         if (OrientationTracker.this.orientation[1] < -1.5707963267948966D
                 && OrientationTracker.this.accelMagOrientation[1] > 0.0F) {
            // Pitch, index 1, uses the same wrap-around rule as the azimuth.
            OrientationTracker.this.smoothed[1] =
                    (float)((OrientationTracker.this.orientation[1]
                            + 2.0D * Math.PI) * 0.98F + 0.01999998F * OrientationTracker.this.accelMagOrientation[1]);
            OrientationTracker.this.smoothed[1] -=
                    OrientationTracker.this.smoothed[1] > Math.PI ? 2.0D * Math.PI : 0.0D;
         } else if (OrientationTracker.this.accelMagOrientation[1] < -1.5707963267948966D
                 && OrientationTracker.this.orientation[1] > 0.0F) {
            OrientationTracker.this.smoothed[1] =
                    (float)(OrientationTracker.this.orientation[1] * 0.98F
                            + 0.01999998F * (OrientationTracker.this.accelMagOrientation[1] + 2.0D * Math.PI));
            OrientationTracker.this.smoothed[1] -=
                    OrientationTracker.this.smoothed[1] > Math.PI ? 2.0D * Math.PI : 0.0D;
         } else {
            OrientationTracker.this.smoothed[1] = OrientationTracker.this.orientation[1] * 0.98F
                    + 0.01999998F * OrientationTracker.this.accelMagOrientation[1];
         }

         // 平滑翻滚角
         if (OrientationTracker.this.orientation[2] < -1.5707963267948966D
                 && OrientationTracker.this.accelMagOrientation[2] > 0.0F) {
            // Roll, index 2, uses the same rule.
            OrientationTracker.this.smoothed[2] =
                    (float)((OrientationTracker.this.orientation[2]
                            + 2.0D * Math.PI) * 0.98F + 0.01999998F * OrientationTracker.this.accelMagOrientation[2]);
            OrientationTracker.this.smoothed[2] -=
                    OrientationTracker.this.smoothed[2] > Math.PI ? 2.0D * Math.PI : 0.0D;
         } else if (OrientationTracker.this.accelMagOrientation[2] < -1.5707963267948966D
                 && OrientationTracker.this.orientation[2] > 0.0F) {
            OrientationTracker.this.smoothed[2] =
                    (float)(OrientationTracker.this.orientation[2] * 0.98F
                            + 0.01999998F * (OrientationTracker.this.accelMagOrientation[2] + 2.0D * Math.PI));
            OrientationTracker.this.smoothed[2] -=
                    OrientationTracker.this.smoothed[2] > Math.PI ? 2.0D * Math.PI : 0.0D;
         } else {
            OrientationTracker.this.smoothed[2] = OrientationTracker.this.orientation[2] * 0.98F
                    + 0.01999998F * OrientationTracker.this.accelMagOrientation[2];
         }

         // 更新姿态矩阵
         OrientationTracker.this.rotationMatrix =
                 OrientationTracker.this.eulerToMatrix(OrientationTracker.this.smoothed);

         // 更新当前姿态
         System.arraycopy(OrientationTracker.this.smoothed, 0, OrientationTracker.this.orientation, 0, 3);

         // 将弧度转换为角度
         OrientationTracker.this.anglesDegrees = new double[] {
                 OrientationTracker.this.smoothed[0] * 180.0F / Math.PI,
                 OrientationTracker.this.smoothed[1] * 180.0F / Math.PI,
                 OrientationTracker.this.smoothed[2] * 180.0F / Math.PI
         };
         }
      }
   }
}

/*
 * Spherical and ellipsoidal helpers on the Earth: haversine distance on a 6378.137 km sphere,
 * initial bearing between two points, and destination points, found either by an iterative
 * ellipsoid solution built on EARTH_RADIUS, b and f or by a spherical formula on a 6371000 m mean
 * radius. Argument order is not uniform: the distance methods take longitude first, the others
 * take latitude first, and getAngle1 expects radians while the rest take degrees.
 */
package com.dorsavik.android.orbit.utility;

import java.text.DecimalFormat;

import static java.lang.Math.*;

public class GeoUtil {
    /**
     * Eight fixed decimals, e.g. 22.5 formats as "22.50000000"; the decimal separator follows the
     * default locale.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00000000");

    public static double EARTH_RADIUS  = 6378137; // 地球长半径(赤道半径),单位m
    public static double b  = 6356752.3142;  // 地球短半径(极半径),单位m
    /**
     * Equals (EARTH_RADIUS - b) / EARTH_RADIUS, about 0.00335281.
     */
    public static double f    = 0.0033528106643315515; // 地球扁率

    private static double radian(double d)
    {
        return d * Math.PI / 180;
    }

    public static double distanceMeter(double lng1, double lat1, double lng2, double lat2) {
        double earthRadius = 6378.137;
        double radLat1 = radian(lat1);
        double radLat2 = radian(lat2);
        double a = radLat1 - radLat2;
        // This local b is the longitude difference and hides the polar-radius field within this
        // method.
        double b = radian(lng1) - radian(lng2);
        double s = 2 * asin(sqrt(pow(sin(a / 2), 2) + cos(radLat1) * cos(radLat2) * pow(sin(b / 2), 2)));
        s = s * earthRadius;
        // The kilometre result times 10000, rounded, then divided by 10 gives metres to 0.1 m:
        // 1.23456789 km becomes 12346 / 10 = 1234.6 m.
        s = round(s * 10000) / 10.0;
        return s;
    }

    public static double distanceKiloMeter(double lng1, double lat1, double lng2, double lat2) {
        double earthRadius = 6378.137;
        double radLat1 = radian(lat1);
        double radLat2 = radian(lat2);
        double a = radLat1 - radLat2;
        double b = radian(lng1) - radian(lng2);
        double s = 2 * asin(sqrt(pow(sin(a / 2), 2) + cos(radLat1) * cos(radLat2) * pow(sin(b / 2), 2)));
        s = s * earthRadius;
        // Rounds to four decimals of a kilometre, e.g. 1.23456789 becomes 1.2346.
        s = round(s * 10000) / 10000.0;
        return s;
    }

    /**
     * 已知两经纬度坐标计算方向(参数为弧度)
     * @param lat1
     * @param lng1
     * @param lat2
     * @param lng2
     * @return
     */
    public static double getAngle1(double lat1,double lng1,double lat2,double lng2) {
        double dLng = lng2 - lng1;
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        double brng =  Math.atan2(y, x);
        double angle = Math.toDegrees(brng);
        // atan2 returns -180..180 degrees, so negative bearings are moved into 0..360, e.g. due
        // west -90 becomes 270, measured clockwise from north.
        if(angle<0) {
            angle = angle + 360;
        }
        return angle;
}


    public static double deg(double rad){
        return rad * 180 / PI;
    }

    /**
     * @描述：已知距离,方位角,起点坐标,求终点坐标
     * @注意: 地球模型是WGS-84椭球模型
     * @参数： sourceAzimuth,开始点至终点的方位角,以北为基线顺时针计算到目标方向的角度
     * @参数： sourceLatitude, 开始点的纬度,此处以赤道为基线,23代表23°N,-23代表23°S
     * @参数： sourceLongitude, 开始点的经度,向东为正,向西为负
     * @参数： distance,开始点到终点在大地水准面上的距离,单位m
     * @结果： double[] 数组数据依次是 终点纬度,终点经度
     */
    public static double[] getEndPointByTrigonometric(double sourceAzimuth, double sourceLatitude, double sourceLongitude, double distance) {
        sourceAzimuth = rad(sourceAzimuth);
        double sinAlpha = sin(sourceAzimuth);
        double cosAlpha = cos(sourceAzimuth);

        // Reduced latitude on the ellipsoid: the tangent of latitude is scaled by (1 - f) before
        // U's sine and cosine are derived.
        double tanU = (1 - f) * tan(rad(sourceLatitude));
        double cosU = 1 / sqrt((1 + tanU * tanU));
        double sinU = tanU * cosU;
        double sigma1 = atan2(tanU, cosAlpha);
        double sinAlpha0 = cosU * sinAlpha;
        double cosSquaredAlpha0 = 1 - sinAlpha0 * sinAlpha0;

        // The second eccentricity term, (a² - b²) / b², weighted by cos²α0, feeds the series
        // coefficients A and B below.
        double uSquared = cosSquaredAlpha0 * (EARTH_RADIUS * EARTH_RADIUS - b * b) / (b * b);
        double A = 1 + uSquared / 16384 * (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)));
        double B = uSquared / 1024 * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)));
        double cos2SigmaM = 0, sinSigma = 0, cos2sigma = 0, deltaSigma;
        // sigmaP starts at 2π so the loop runs at least once for any ordinary distance; it repeats
        // until sigma changes by no more than 1e-12 rad, with no cap on the number of passes.
        double sigma = distance / (b * A), sigmaP = 2 * PI;
        // 迭代直到sigma收敛
        while (abs(sigma - sigmaP) > 1e-12) {
            cos2SigmaM = cos(2 * sigma1 + sigma);
            sinSigma = sin(sigma);
            cos2sigma = cos(sigma);
            deltaSigma = B * sinSigma * (cos2SigmaM + B / 4
                    * (cos2sigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
            sigmaP = sigma;
            // Each pass adds the correction deltaSigma, found from the previous sigma, to the
            // first estimate distance / (b·A).
            sigma = distance / (b * A) + deltaSigma;
        }

        double tmp = sinU * sinSigma - cosU * cos2sigma * cosAlpha;
        double lat2 = atan2(
                sinU * cos2sigma + cosU * sinSigma * cosAlpha,
                (1 - f) * sqrt(sinAlpha0 * sinAlpha0 + tmp * tmp)
        );
        double lambda = atan2(sinSigma * sinAlpha, cosU * cos2sigma - sinU * sinSigma * cosAlpha);
        double C = f / 16 * cosSquaredAlpha0 * (4 + f * (4 - 3 * cosSquaredAlpha0));
        // L is the longitude difference on the ellipsoid, taken from the auxiliary-sphere
        // longitude lambda with the C-weighted flattening correction.
        double L = lambda - (1 - C) * f * sinAlpha0 * (
                sigma + C * sinSigma * (cos2SigmaM + C * cos2sigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));

        double revAz = atan2(sinAlpha0, -tmp);  // final bearing, if required

        // Returns [latitude, longitude] in degrees; the longitude is the start longitude plus
        // deg(L), not wrapped into -180..180.
        return   new double[]{deg(lat2),sourceLongitude + deg(L)};
    }


    public static double rad(double degree){
        // 角度转弧度
        return degree * Math.PI / 180.0;
    }

    /**
     * 计算两个经纬度之间的方位角
     *
     * @param la1
     * @param lo1
     * @param la2
     * @param lo2
     * @return
     */
    public static double TwoCoordinateAzimuth(double la1, double lo1, double la2, double lo2) {
        double a = Math.sin(la1 * Math.PI / 180) * Math.sin(la2 * Math.PI / 180)
                + Math.cos(la1 * Math.PI / 180) * Math.cos(la2 * Math.PI / 180)
                * Math.cos(lo2 * Math.PI / 180 - lo1 * Math.PI / 180);

        double b = Math.sqrt(1 - a * a);
        // The same initial-bearing formula as getAngle1, but on degree inputs: from (0, 0) to (0,
        // 1) it gives atan2(sin 1°, 0), which is 90, due east.
        double c = Math.atan2(Math.cos(la2 * Math.PI / 180)
                * Math.sin(lo2 * Math.PI / 180 - lo1 * Math.PI / 180),
                Math.cos(la1 * Math.PI / 180) * Math.sin(la2 * Math.PI / 180)
                - Math.sin(la1 * Math.PI / 180) * Math.cos(la2 * Math.PI / 180)
                * Math.cos(lo2 * Math.PI / 180 - lo1 * Math.PI / 180)) * 180 / Math.PI;
        // Negative bearings are shifted into 0..360, e.g. -90 becomes 270.
        if (c < 0) {
            return c + 360.0;
        }
        return c;
    }

    /**
     * 已知距离、方位角以及原点经纬度计算目标经纬度
     *
     * @param bearing 方位角 单位：度
     * @param latitude 原点纬度
     * @param longitude 原点经度
     * @param distance 距离 单位：米
     * @return [纬度, 经度]
     */
    public static String[] calLocationByDistanceAndLocationAndDirection(double bearing,
                                                                         double latitude, double longitude, double distance) {
        String[] location = new String[2];
        // 地球平均半径 6371000m
        double angularDistance = distance / 6371000.0;
        double rBearing = Math.toRadians(bearing);
        double rLongitude = Math.toRadians(longitude);
        double rLatitude = Math.toRadians(latitude);
        double rLatitudeEnd = Math.asin(Math.sin(rLatitude) * Math.cos(angularDistance)
                + Math.cos(rLatitude) * Math.sin(angularDistance) * Math.cos(rBearing));
        double longitudeEnd = Math.toDegrees(rLongitude + Math.atan2(Math.sin(rBearing) * Math.sin(angularDistance)
                * Math.cos(rLatitude), Math.cos(angularDistance) - Math.sin(rLatitude) * Math.sin(rLatitudeEnd)));
        double latitudeEnd = Math.toDegrees(rLatitudeEnd);
        // Both values come back as eight-decimal strings from the shared format; the longitude is
        // not wrapped into -180..180.
        location[0] = decimalFormat.format(latitudeEnd);
        location[1] = decimalFormat.format(longitudeEnd);
        return location;
    }

}

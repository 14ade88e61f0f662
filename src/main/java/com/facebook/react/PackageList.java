package com.facebook.react;

import android.app.Application;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages, as React Native's Gradle plugin generates this class: React Native's
 * own package with the app's config, then each native dependency (react-native-video).
 */
public class PackageList {
  private final Application application;
  private final MainPackageConfig mConfig;

  public PackageList(Application application, MainPackageConfig config) {
    this.application = application;
    this.mConfig = config;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(mConfig),
      new ReactVideoPackage()
    ));
  }
}

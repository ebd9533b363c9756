package app.core.updater2;

import app.core.MainJavaFXApp;
import app.core.log.Logger;

import java.util.ArrayList;

//
//Version object made of major.minor.build.track.trackVersion
//
public class Version {

	int major = 1;
	int minor = 0;
	int build = 0;
	int track = 0; //0 = release, 1=beta, 2=alpha, 3=open
	int trackVersion = 0;
	
	//List of change log lines. Can be empty.
	ArrayList<String> changes = new ArrayList<String>();
	
	//
	//Can turn a string into a Version object
	// essentially split the major.minor.build.trackversion
	public static Version parse(String inVersion) {
		
		Version v;
		
		v = new Version();
		
		String[] bites = inVersion.split("\\.");
		
		// String.split on an empty string yields one empty element, so this catches "" and returns
		// the defaults 1.0.0.0.0. A null string throws before this point.
		if ( (bites.length == 1) && (bites[0].isEmpty()) ) {
			Logger.getInstance().logError("System", "Cannot create app version object as version string is empty...");
			return v;
		}
		
		// Missing or blank parts keep their defaults, so "2.5" gives 2.5.0.0.0. A non-numeric part
		// throws NumberFormatException, and parts past the fifth are ignored.
		if (bites.length>0) {
			if (bites[0].isBlank() ==false)
				v.setMajor( Integer.parseInt(bites[0].trim()) );
		}
		if (bites.length>1) {
			if (bites[1].isBlank() ==false)
				v.setMinor( Integer.parseInt(bites[1].trim()) );
		}
		if (bites.length>2) {
			if (bites[2].isBlank() ==false)
				v.setBuild( Integer.parseInt(bites[2].trim()) );
		}
		if (bites.length>3) {
			if (bites[3].isBlank() ==false)
				v.setBuildType( Integer.parseInt(bites[3].trim()) );
		}
		if (bites.length>4) {
			if (bites[4].isBlank() ==false)
				v.setTrackVersion( Integer.parseInt(bites[4].trim()) );
		}
		
		return v;
		
	}
	
	/**
	 * Writes all five parts in the order parse reads them, so parsing this string restores the
	 * numbers but not the change log.
	 */
	@Override
	public String toString() {
			
	    StringBuilder builder = new StringBuilder();
	    builder.append(major);
	    builder.append(".");
	    builder.append(minor);
	    builder.append(".");
	    builder.append(build);
	    builder.append(".");
	    builder.append(track);
	    builder.append(".");
	    builder.append(trackVersion);
	    
	    return builder.toString();
	}
	
	//Version number without track info
	public String getVersionString() {
		return major + "." + minor + "." + build;
	}
	
	public int getMajor() {
		return major;
	}
	public void setMajor(int major) {
		this.major = major;
	}
	public int getMinor() {
		return minor;
	}
	public void setMinor(int minor) {
		this.minor = minor;
	}
	public int getBuild() {
		return build;
	}
	public void setBuild(int build) {
		this.build = build;
	}
	public int getBuildType() {
		return track;
	}
	public void setBuildType(int track) {
		this.track = track;
	}
	public int getTrackVersion() {
		return trackVersion;
	}
	public void setTrackVersion(int trackVersion) {
		this.trackVersion = trackVersion;
	}
	
	//
	//Check if this version is newer than the parameter version
	//
	public boolean isNewerThan(Version inVersion) {
		
		//Check if I am in same track or not
		if (this.track != inVersion.getBuildType()) {
			// Versions on different tracks are never newer than each other. Equal versions also
			// return false.
			Logger.getInstance().logError("System", "Cannot compare version from different tracks...");
			return false;
		}
		
		//Major is bigger
		if (major > inVersion.getMajor()) {
			return true;
		}
		//same major but minor is bigger
		else if (major == inVersion.getMajor()) {
			if (minor > inVersion.getMinor()) {
				return true;
			}
			//same minnor but bugfix bigger
			else if (minor == inVersion.getMinor()) {
				if (build > inVersion.getBuild()) {
					return true;
				}
				else if (build == inVersion.getBuild()) {
					if (trackVersion > inVersion.getTrackVersion()) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public void setChangelog(ArrayList<String> changes) {
		
		// Copies the entries into this object's own list, replacing any earlier log.
		this.changes.clear();
		this.changes.addAll(changes);
	
	}
	
	public void setMessage(String inChanges) {
		
		this.changes.clear();
		this.changes.add(inChanges);
	
	}
	
	//
	//Returnds a Make nice for end user Version name. 
	//e.g. 2.5 beta-4
	//
	public String getDisplayName() {
	
		String name = major + "." + minor;
		
		// The shown build is one more than the stored number, so 2.5.2.1.4 gives "2.5 build 3
		// beta-4 ". Build 0 is left out.
		if (build>0) 
			name += " build " + (build+1);
		
		if (track == 2)
			name += "  alpha-" + trackVersion + " ";
		else if (track == 1)
			name += "  beta-" + trackVersion + " ";
		else if (track == 3)
			name += "  open beta-" + trackVersion + " ";
		
		if (MainJavaFXApp.customBuild)
			name = name + " (Custom Build " + MainJavaFXApp.customBuildCode + ")";
		
		return name;
	}
	
	//
	//Returns a string that contains the change log
	//Lines are separated with a  \n character
	public String getMessage () {
		// Every line, including the last, ends with "\n". An empty log gives "".
		String line = "";
		for (String s: changes) {
			line = line + s + "\n";
		}
		return line;
	}
	
	public boolean hasMessage() {
		if (changes==null)
			return false;
		
		if (changes.size()>0)
			return true;
		
		return false;
	}
	
	//
	//Compares this version with the parameter version within the same track
	//
	public VersionComparison compare(Version compare) {
		// Parts are compared in order major, minor, build, trackVersion, and the first difference
		// decides.
		if (track != compare.getBuildType()) {
			return VersionComparison.DIFFERENT_TRACK;
		}
		
		if (major > compare.getMajor()) {
			return VersionComparison.HIGHER;
		} else if (major < compare.getMajor()) {
			return VersionComparison.LOWER;
		}
		
		if (minor > compare.getMinor()) {
			return VersionComparison.HIGHER;
		} else if (minor < compare.getMinor()) {
			return VersionComparison.LOWER;
		}
		
		if (build > compare.getBuild()) {
			return VersionComparison.HIGHER;
		} else if (build < compare.getBuild()) {
			return VersionComparison.LOWER;
		}
		
		if (trackVersion > compare.getTrackVersion()) {
			return VersionComparison.HIGHER;
		} else if (trackVersion < compare.getTrackVersion()) {
			return VersionComparison.LOWER;
		}
		
		return VersionComparison.SAME;
	}

	public boolean isRelease() {
		
		if ((track==0) )
			return true;
		
		return false;
	}
	
	//
	//Return true if it is a beta. False if not a beta
	//
	public boolean isBeta() {
		
		if (track==1)
			return true;
		
		return false;
	}
	
	//
	//Return the major, minor and (if set) build version in combined format
	//
	public String getUrlVersion() {
		
		// For example 2.5.0 gives "2-5" and 2.5.3 gives "2-5-3". Track parts are never included.
		if (build!=0) 
			return major + "-" + minor + "-" + build;
		
		return major + "-" + minor;
		
	}
	
	public boolean isOpenBeta() {
		
		if (track==3)
			return true;
		
		return false;
	}
	
}

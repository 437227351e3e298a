[playlist]
File1=track3.wav
Title1=Track 3
Length1=5
File2=http://localhost:8765/stream
Title2=Radio
Length2=-1
NumberOfEntries=2
Version=2
